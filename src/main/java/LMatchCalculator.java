import java.util.Locale;

/**
 * L-Match RF Impedance Network Calculator
 *
 * Synthesises a two-element L-network that transforms a complex load
 * impedance Z_L to a real source resistance R_S, verifies the result by
 * direct impedance composition and reports the roots of a second-order
 * Heaviside operator polynomial built from the element values.
 *
 * Topology (LOW_PASS)
 * ───────────────────
 *  • Shunt capacitor C  across the load terminals (device-side node).
 *  • Series inductor L  on the source side of the shunt arm.
 *
 * Design equations (LOW_PASS)
 * ───────────────────────────
 *   R_p      = |Z_L|² / R_L                       [parallel-equivalent load resistance]
 *   Q        = sqrt(R_p / R_S − 1)               [requires R_L > R_S]
 *   B_L      = Im(1/Z_L) = −X_L/|Z_L|²
 *   B_sh     = Q/R_p − B_L                        [shunt susceptance, S]
 *   C        = B_sh / ω
 *   Z_par    = Z_L / (1 + jωC·Z_L)
 *   L        = −Im(Z_par) / ω
 *
 * Verification
 * ────────────
 *   Z_in          = jωL + Z_par                   (target ≈ R_S)
 *
 * Heaviside operator analysis
 * ───────────────────────────
 *   Roots : p₁,₂ = −b ± √(b² − 1/(Q₁Q₂))
 *     where b = (R_L·Q₂ + Q₁/R_S) / (2·Q₁·Q₂)
 *
 * Compile:  javac LMatchCalculator.java
 * Run:      java LMatchCalculator
 * ─────────────────────────────────────────────────────────────────────────────
 */
public class LMatchCalculator {

    // =========================================================================
    //  Enumerations & records
    // =========================================================================

    /**
     * L-network topology — defines which element sits directly on the load
     * terminal nodes (shunt) and which sits in series with the source.
     *
     * <ul>
     *   <li>{@code LOW_PASS}  — Cap shunt, Ind series.</li>
     *   <li>{@code HIGH_PASS} — Ind shunt, Cap series.</li>
     * </ul>
     */
    public enum Topology {
        /** Shunt C across load (device-side), Series L toward source. */
        LOW_PASS,
        /** Shunt L across load (device-side), Series C toward source. */
        HIGH_PASS
    }

    /**
     * Immutable complex number (rectangular form Re + Im·j).
     * Factory methods return new instances; all operations are chainable.
     */
    record Complex(double re, double im) {

        // ── Factories ────────────────────────────────────────────────────────

        static Complex of(double re, double im) { return new Complex(re, im); }

        // ── Arithmetic ───────────────────────────────────────────────────────

        Complex add(Complex b) { return of(re + b.re, im + b.im); }
        Complex sub(Complex b) { return of(re - b.re, im - b.im); }

        /** (a+jb)(c+jd) = (ac−bd) + j(ad+bc) */
        Complex mul(Complex b) {
            return of(re * b.re - im * b.im,
                      re * b.im + im * b.re);
        }

        /** (a+jb)/(c+jd) = [(ac+bd) + j(bc−ad)] / (c²+d²) */
        Complex div(Complex b) {
            // A zero divisor is not rejected. Double division then yields infinite or NaN parts
            // instead of an exception.
            double den = b.re * b.re + b.im * b.im;
            return of((re * b.re + im * b.im) / den,
                      (im * b.re - re * b.im) / den);
        }

        /** 1/z */
        Complex reciprocal() { return of(1.0, 0.0).div(this); }

        // ── Metrics ──────────────────────────────────────────────────────────

        double mag() { return Math.hypot(re, im); }

        // ── Display ──────────────────────────────────────────────────────────

        String fmt() {
            // Locale.US keeps '.' as the decimal separator under any default locale. The sign is
            // printed apart from |im|, and -0.0 passes im >= 0, so it prints as "+ j0.0000".
            return String.format(Locale.US, "%.4f %s j%.4f",
                re, im >= 0 ? "+" : "-", Math.abs(im));
        }
    }

    /**
     * All computed outputs of one L-match design.
     *
     * @param f0_Hz              Design frequency (Hz).
     * @param zLoad              Complex load impedance (Ω).
     * @param rSource            Target source resistance (Ω).
     * @param topology           Selected L-network topology.
     * @param Q                  Q factor of the L-network.
     * @param shuntValue         Shunt element value (F if LOW_PASS, H if HIGH_PASS).
     * @param seriesValue        Series element value (H if LOW_PASS, F if HIGH_PASS).
     * @param zInVerified        Z_in verified via impedance composition (≈ R_S).
     * @param pole1              Heaviside pole p₁ (rad/s); Re < 0 = stable/lossy.
     * @param pole2              Heaviside pole p₂ (rad/s); Re < 0 = stable/lossy.
     */
    record LMatchResult(
        double     f0_Hz,
        Complex    zLoad,
        double     rSource,
        Topology   topology,
        double     Q,
        double     shuntValue,
        double     seriesValue,
        Complex    zInVerified,
        Complex    pole1,
        Complex    pole2
    ) {
        /** Prints a formatted design report to standard output. */
        void print() {
            System.out.println("\n======================================================");
            System.out.printf ("rfsims.example Heaviside L-Network Design  (%s topology)%n", topology);
            System.out.println("======================================================");
            System.out.printf("  Frequency     : %.3f MHz%n", f0_Hz / 1e6);
            System.out.printf("  Z_load        : %s  ohm%n", zLoad.fmt());
            System.out.printf("  R_source      : %.1f ohm%n", rSource);
            System.out.println("------------------------------------------------------");
            System.out.printf("  Q factor      : %.4f%n", Q);

            // The unit scale follows the topology. The shunt field is printed as pF (×1e12) for
            // LOW_PASS and as nH (×1e9) for HIGH_PASS.
            if (topology == Topology.LOW_PASS) {
                System.out.printf("  Shunt C       : %.4f pF   (across load terminals)%n",  shuntValue  * 1e12);
                System.out.printf("  Series L      : %.4f nH   (source-side series arm)%n",  seriesValue * 1e9);
            } else {
                System.out.printf("  Shunt L       : %.4f nH   (across load terminals)%n",  shuntValue  * 1e9);
                System.out.printf("  Series C      : %.4f pF   (source-side series arm)%n",  seriesValue * 1e12);
            }

            System.out.println("------------------------------------------------------");
            System.out.printf("  Z_in verified : %s  ohm%n", zInVerified.fmt());
            System.out.printf("  |Z_in|        : %.4f ohm  (target: %.1f ohm)%n",
                zInVerified.mag(), rSource);
            System.out.println("------------------------------------------------------");
            System.out.println("  Heaviside poles  Z(p) = 0  [p = -a +/- jb]");
            System.out.printf("  p1 = %s  rad/s%n", pole1.fmt());
            System.out.printf("  p2 = %s  rad/s%n", pole2.fmt());

            // Decay constant taken from pole p1
            double alpha = -pole1.re;
            // Time shown is five time constants in ns: 5/alpha seconds times 1e9, so alpha = 1e9
            // rad/s gives 5 ns. A non-positive alpha gives NaN, which printf shows as "NaN". In
            // the real-pole case p1 is the less negative root, so alpha is the slower decay.
            double settle = (alpha > 0) ? (5.0 / alpha * 1e9) : Double.NaN;
            System.out.printf("  alpha (decay) : %.4e  rad/s%n", alpha);
            System.out.printf("  Settling (5t) : %.3f ns%n",    settle);

            System.out.println("======================================================\n");
        }
    }

    // =========================================================================
    //  Core design engine
    // =========================================================================

    /**
     * Calculates the L-network elements for a given topology.
     *
     * @param f0Hz    Design frequency (Hz, must be > 0).
     * @param rLoad   Load resistance component (Ω).
     * @param xLoad   Load reactance component (Ω, inductive > 0, capacitive < 0).
     * @param rSource Target source resistance (Ω, must be < rLoad).
     * @param topo    LOW_PASS (shunt C) or HIGH_PASS (shunt L).
     * @return        Populated {@link LMatchResult} with verification data.
     * @throws IllegalArgumentException if rLoad ≤ rSource (inverse case not handled).
     */
    public static LMatchResult calculate(
            double   f0Hz,
            double   rLoad,
            double   xLoad,
            double   rSource,
            Topology topo) {

        // ── Guard ────────────────────────────────────────────────────────────
        if (rLoad <= rSource) {
            // For a real load, equal resistances would give Q = 0 and R_L < R_S a NaN square root.
            // Only R_L > R_S proceeds.
            throw new IllegalArgumentException(
                "LOW_PASS/HIGH_PASS L-net requires R_L > R_S. " +
                "Swap source and load for the inverse case.");
        }

        // Element values divide by ω, so f0Hz = 0 would give infinite or NaN values. For 1.59 GHz,
        // ω ≈ 9.990e9 rad/s.
        double omega = 2.0 * Math.PI * f0Hz;
        Complex zLoad = Complex.of(rLoad, xLoad);

        // ── Step 1: Q factor ─────────────────────────────────────────────────
        //   Q = sqrt(R_p / R_S − 1), R_p = |Z_L|²/R_L (R_L itself when X_L = 0)
        double rPar = (rLoad * rLoad + xLoad * xLoad) / rLoad;
        double Q = Math.sqrt(rPar / rSource - 1.0);

        double shuntValue;   // F (LOW_PASS) or H (HIGH_PASS)
        double seriesValue;  // H (LOW_PASS) or F (HIGH_PASS)
        Complex zIn;         // verified input impedance

        // Both branches must assign shuntValue, seriesValue and zIn. Java's definite-assignment
        // check enforces this before they are read below.
        if (topo == Topology.LOW_PASS) {
            // ── LOW_PASS: shunt C, series L ──────────────────────────────────

            // Step 2: Total shunt susceptance:
            //   B_sh  = Q/R_p − B_L,  with B_L = Im(1/Z_L) = −X_L/|Z_L|²
            double bLoad  = (xLoad != 0.0) ? zLoad.reciprocal().im : 0.0;
            // The X_L = 0 case is set to zero susceptance. Example 1: R_p = 272500/500 = 545,
            // Q = sqrt(545/50 - 1) ≈ 3.1464, B_L = -150/272500 ≈ -0.000550 S, B_sh ≈ 0.005773 +
            // 0.000550 ≈ 0.006324 S, and with ω ≈ 9.990e9 rad/s, C ≈ 0.633 pF.
            double bShunt = (Q / rPar) - bLoad;

            // Step 3: Shunt capacitor — C = B_sh / ω
            shuntValue = bShunt / omega;                    // Farads

            // Step 4: Compute parallel combo and its reactive part
            Complex yShunt = Complex.of(0.0, omega * shuntValue);        // j·ω·C
            // This is Z_L in parallel with 1/(jωC), written as Z_L/(1 + jωC·Z_L) so no separate
            // capacitor impedance is formed.
            Complex zPar   = zLoad.div(Complex.of(1.0, 0.0)
                                         .add(yShunt.mul(zLoad)));       // Z_L∥Z_C

            // Step 5: Series inductor — cancels the parallel combo's reactance
            seriesValue = -zPar.im / omega;                 // Henries

            // Step 6: Verify
            zIn = Complex.of(0.0, omega * seriesValue).add(zPar);

        } else {
            // ── HIGH_PASS: shunt L, series C ─────────────────────────────────

            // Effective resistance after transformation: R_eq = R_p / Q
            double rEq  = rPar / Q;
            // −X_p = 1/Im(1/Z_L) cancels the load's parallel reactance (none to cancel if X_L = 0)
            double xSeq = (xLoad != 0.0) ? (1.0 / zLoad.reciprocal().im) : Double.POSITIVE_INFINITY;

            // Parallel combination of R_eq and X_seq
            double xShuntL = 1.0 / (1.0 / rEq + 1.0 / Math.abs(xSeq) * Math.signum(xSeq));

            // Step 2: Shunt inductor — L = |X_shunt| / ω
            shuntValue = Math.abs(xShuntL) / omega;         // Henries

            // Step 3: Compute parallel combo of Z_L and jωL
            Complex zShuntL = Complex.of(0.0, omega * shuntValue);
            // zShuntL holds jωL, an impedance, so its reciprocal is the inductor's admittance.
            // Summing admittances and inverting gives Z_L in parallel with jωL.
            Complex zPar    = zLoad.reciprocal()
                                   .add(zShuntL.reciprocal())
                                   .reciprocal();

            // Step 4: Series capacitor — C = 1 / (ω · |X_series|)
            double xSeries = -zPar.im;
            // An exactly zero reactance stores 0 rather than dividing by zero.
            seriesValue    = (xSeries != 0.0) ? (1.0 / (omega * Math.abs(xSeries))) : 0.0;

            // Step 5: Verify
            zIn = Complex.of(0.0, xSeries).add(zPar);
        }

        // ── Heaviside operator analysis ──────────────────────────────────────
        //
        //   Q₁ = series element (LOW_PASS) or shunt element (HIGH_PASS)
        //   Q₂ = the other element
        //   b = (R_L·Q₂ + Q₁/R_S) / (2·Q₁·Q₂)
        //   poles: p₁,₂ = −b ± sqrt(b² − 1/(Q₁·Q₂))

        double Q1 = (topo == Topology.LOW_PASS) ? seriesValue : shuntValue;
        double Q2 = (topo == Topology.LOW_PASS) ? shuntValue  : seriesValue;
        // Q1 and Q2 hold element values in henries and farads, not the Q from step 1. If either is
        // 0 the divisions give infinite or NaN results, which then flow into the poles.
        double b  = (rLoad * Q2 + Q1 / rSource) / (2.0 * Q1 * Q2);
        double discriminant = b * b - 1.0 / (Q1 * Q2);

        Complex pole1, pole2;
        // A zero discriminant gives two equal real poles. Otherwise p1 = -b + sqrt(d) is always at
        // least p2. In the complex branch both poles share the real part -b.
        if (discriminant >= 0) {
            // Two real poles
            pole1 = Complex.of(-b + Math.sqrt(discriminant), 0.0);
            pole2 = Complex.of(-b - Math.sqrt(discriminant), 0.0);
        } else {
            // Complex conjugate pair (underdamped)
            pole1 = Complex.of(-b, Math.sqrt(-discriminant));
            pole2 = Complex.of(-b, -Math.sqrt(-discriminant));
        }

        return new LMatchResult(f0Hz, zLoad, rSource, topo, Q,
                                shuntValue, seriesValue, zIn, pole1, pole2);
    }

    // =========================================================================
    //  Demonstration
    // =========================================================================

    public static void main(String[] args) {

        // ── Example 1: GLONASS L1 ────────────────────────────────────────────
        System.out.println("Example 1: GLONASS L1 -- 1590 MHz, Z_L = 500 + j150 ohm -> 50 ohm");
        calculate(1.590e9, 500.0, 150.0, 50.0, Topology.LOW_PASS).print();

        // ── Example 2: GPS L1 ────────────────────────────────────────────────
        System.out.println("Example 2: GPS L1 -- 1575.42 MHz, Z_L = 200 + j80 ohm -> 50 ohm");
        calculate(1.57542e9, 200.0, 80.0, 50.0, Topology.LOW_PASS).print();

        // ── Example 3: 915 MHz ISM band ──────────────────────────────────────
        System.out.println("Example 3: 915 MHz ISM, Z_L = 120 - j60 ohm -> 50 ohm");
        calculate(915.0e6, 120.0, -60.0, 50.0, Topology.LOW_PASS).print();
    }
}
