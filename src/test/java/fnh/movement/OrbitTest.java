package fnh.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OrbitTest {

    @Test
    void keepsTheTangentWhenClearAndTurnsOnlyAsFarAsTheFirstClearHeadingNearAWall() {
        Arena field = new Arena(800, 600);
        Command command = new Command();

        // Clear ahead: the tangent, north, is kept.
        new Orbit(400, 300, 1, 8, 200, field).apply(new MoveState(200, 300, 0, 8, 0), command);
        assertEquals(0, command.turnRight, 1e-9);

        // The tangent points 160 past the top wall: the heading turns clockwise to the first
        // one whose look-ahead is 20 inside the field.
        new Orbit(400, 300, 1, 8, 300, field).apply(new MoveState(100, 480, 0, 8, 0), command);
        double heading = command.turnRight;
        assertTrue(field.contains(100 + 160 * Math.sin(heading), 480 + 160 * Math.cos(heading), 20), "heading " + heading);
        assertTrue(!field.contains(100 + 160 * Math.sin(heading - 0.05), 480 + 160 * Math.cos(heading - 0.05), 20),
                "heading " + heading);
    }
}
