/*
 * Checks that CalLogEntity.parseDirectFile returns the string held under "direct", here {}.
 */
package diagnostics.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalLogEntityTest {
    @Test
    public void directFileIsReturnedOnceItParses() {
        assertEquals("{}", CalLogEntity.parseDirectFile("{\"direct\":\"{}\"}"));
    }
}
