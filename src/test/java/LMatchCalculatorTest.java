/*
 * Tests a calculator for L-section impedance matching. It checks the report printed by main, the
 * component values for low-pass and high-pass topologies against closed-form formulas for real and
 * complex loads, the rejection of loads whose resistance is not above the source, and the poles
 * stored in each result. Printed output is caught through captureOut, which swaps System.out and
 * the default locale. Numbers are compared with assertRelative.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LMatchCalculatorTest {

    /**
     * Relative tolerance: the allowed error is one part in 10^9 of the expected value.
     */
    private static final double TOL = 1e-9;

    /** Runs the action with System.out captured and returns what it printed. */
    private static String captureOut(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The default locale is saved and then forced to US, so that %.4f prints a dot as the
        // decimal separator and the string matches below work on any machine.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Autoflush is on, so everything printed reaches the buffer before the stream is
            // swapped back.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            action.run();
        } finally {
            // This runs in finally, so stdout and the locale are restored even when the action
            // throws, and later tests are unaffected.
            System.setOut(original);
            Locale.setDefault(locale);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void assertRelative(double expected, double actual) {
        // The delta scales with expected, so an expected value of zero demands exact equality.
        // That is why the imaginary parts below use a fixed 1e-9 instead.
        assertEquals(expected, actual, Math.abs(expected) * TOL);
    }

    @Test
    void mainPrintsThreeLowPassReports() {
        String out = captureOut(() -> LMatchCalculator.main(new String[0]));

        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences even when the output ends with the marker.
        assertEquals(3, out.split("\\(LOW_PASS topology\\)", -1).length - 1);
        assertTrue(out.contains("Example 1: GLONASS L1"));
        assertTrue(out.contains("Example 2: GPS L1"));
        assertTrue(out.contains("Example 3: 915 MHz ISM"));
        assertTrue(out.contains("Shunt C       : 0.6330 pF"));
        // All three examples must report an input impedance of 50 + j0 to four decimals.
        assertEquals(3, out.split("Z_in verified : 50\\.0000 \\+ j0\\.0000", -1).length - 1);
    }

    @Test
    void lowPassMatchesRealAndComplexLoads() {
        double omega = 2.0 * Math.PI * 100e6;
        LMatchCalculator.LMatchResult real =
            LMatchCalculator.calculate(100e6, 200.0, 0.0, 50.0, LMatchCalculator.Topology.LOW_PASS);
        // Q = sqrt(R_L/R_S - 1) = sqrt(200/50 - 1) = sqrt(3).
        double q = Math.sqrt(3.0);

        assertRelative(q, real.Q());
        // The shunt capacitor is Q/(omega*R_L) and the series inductor is Q*R_S/omega.
        assertRelative(q / (omega * 200.0), real.shuntValue());
        assertRelative(q * 50.0 / omega, real.seriesValue());
        assertRelative(50.0, real.zInVerified().re());
        assertEquals(0.0, real.zInVerified().im(), 1e-9);

        // Complex load: R_p = |Z_L|^2/R_L, B_L = -X_L/|Z_L|^2, so B_sh = Q/R_p + X_L/|Z_L|^2 (example 1).
        double omega1 = 2.0 * Math.PI * 1.590e9;
        LMatchCalculator.LMatchResult complex =
            LMatchCalculator.calculate(1.590e9, 500.0, 150.0, 50.0, LMatchCalculator.Topology.LOW_PASS);
        // |Z_L|^2 = 500^2 + 150^2 = 272500, so R_p = 272500/500 = 545 and Q = sqrt(545/50 - 1) =
        // sqrt(9.9).
        double qp = Math.sqrt(545.0 / 50.0 - 1.0);
        assertRelative(qp, complex.Q());
        assertRelative((qp / 545.0 + 150.0 / 272500.0) / omega1, complex.shuntValue());
        assertRelative(50.0, complex.zInVerified().re());
    }

    @Test
    void highPassMatchesRealAndComplexLoads() {
        double omega = 2.0 * Math.PI * 100e6;
        LMatchCalculator.LMatchResult r =
            LMatchCalculator.calculate(100e6, 200.0, 0.0, 50.0, LMatchCalculator.Topology.HIGH_PASS);
        double q = Math.sqrt(3.0);

        // For HIGH_PASS the shunt field holds henries and the series field farads.
        assertRelative(200.0 / (q * omega), r.shuntValue());
        assertRelative(1.0 / (omega * q * 50.0), r.seriesValue());
        assertRelative(50.0, r.zInVerified().re());
        assertEquals(0.0, r.zInVerified().im(), 1e-9);

        // Capacitive load: the shunt L also cancels B_L = -X_L/|Z_L|^2; the series C has X = Q*R_S.
        LMatchCalculator.LMatchResult c =
            LMatchCalculator.calculate(100e6, 55.0, -50.0, 50.0, LMatchCalculator.Topology.HIGH_PASS);
        // |Z_L|^2 = 55^2 + 50^2 = 5525, so R_p = 5525/55 and Q = sqrt(R_p/50 - 1).
        double qp = Math.sqrt(5525.0 / 55.0 / 50.0 - 1.0);
        // The needed susceptance is qp/R_p plus 50/5525 from the capacitive load, and the shunt
        // inductance is its inverse divided by omega.
        assertRelative(1.0 / (omega * (qp * 55.0 / 5525.0 + 50.0 / 5525.0)), c.shuntValue());
        assertRelative(1.0 / (omega * qp * 50.0), c.seriesValue());
        assertRelative(50.0, c.zInVerified().re());
    }

    @Test
    void guardRejectsLoadResistanceNotAboveSource() {
        // No L match exists here: first with R_L equal to R_S (50 = 50), then with R_L below R_S
        // (25 < 50).
        assertThrows(IllegalArgumentException.class, () ->
            LMatchCalculator.calculate(100e6, 50.0, 0.0, 50.0, LMatchCalculator.Topology.LOW_PASS));
        assertThrows(IllegalArgumentException.class, () ->
            LMatchCalculator.calculate(100e6, 25.0, 0.0, 50.0, LMatchCalculator.Topology.HIGH_PASS));
    }

    @Test
    void printLabelsHighPassUnitsAndShowsNaNSettlingForNonNegativePole() {
        String highPass = captureOut(() -> LMatchCalculator
            .calculate(100e6, 200.0, 0.0, 50.0, LMatchCalculator.Topology.HIGH_PASS).print());
        assertTrue(highPass.contains("(HIGH_PASS topology)"));
        double omega = 2.0 * Math.PI * 100e6;
        double q = Math.sqrt(3.0);
        assertTrue(highPass.contains(String.format(Locale.US,
            "Shunt L       : %.4f nH", 200.0 / (q * omega) * 1e9)));
        assertTrue(highPass.contains(String.format(Locale.US,
            "Series C      : %.4f pF", 1.0 / (omega * q * 50.0) * 1e12)));

        // Built directly with a positive real pole1 (1e9), so the response grows instead of
        // decaying and the settling line prints NaN.
        LMatchCalculator.LMatchResult growing = new LMatchCalculator.LMatchResult(
            915.0e6, LMatchCalculator.Complex.of(120.0, -60.0), 50.0, LMatchCalculator.Topology.LOW_PASS,
            1.0, 1e-12, 1e-8, LMatchCalculator.Complex.of(50.0, 0.0),
            LMatchCalculator.Complex.of(1e9, 0.0), LMatchCalculator.Complex.of(-1e10, 0.0));
        assertTrue(captureOut(growing::print).contains("Settling (5t) : NaN ns"));
    }

    @Test
    void heavisidePolesAreRootsOfTheOperatorPolynomial() {
        LMatchCalculator.LMatchResult r =
            LMatchCalculator.calculate(1.590e9, 500.0, 150.0, 50.0, LMatchCalculator.Topology.LOW_PASS);
        double q1 = r.seriesValue();
        double q2 = r.shuntValue();
        // The expected poles are roots of s^2 + 2b*s + 1/(q1*q2), so their sum must be -2b and
        // their product 1/(q1*q2).
        double b = (500.0 * q2 + q1 / 50.0) / (2.0 * q1 * q2);

        // The expected order puts the pole with the larger real part first.
        assertTrue(r.pole1().re() >= r.pole2().re());
        assertRelative(-2.0 * b, r.pole1().re() + r.pole2().re());
        assertRelative(1.0 / (q1 * q2), r.pole1().re() * r.pole2().re());
    }
}
