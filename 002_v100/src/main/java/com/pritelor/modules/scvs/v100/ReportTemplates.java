/*
 * generate loads the company profile once for the given ruc and year, puts bracketed placeholders
 * in place of blank profile fields, and dispatches on kind to one of three text-block builders.
 * Any kind other than the two named ones, including an unknown one, produces the notes. The report
 * and notes builders pull figures from ds.getScvsValue by statement and code, then format them
 * with fmt. The output is plain text, with bracketed gaps left for manual completion.
 */
package com.pritelor.modules.scvs.v100;

import java.util.Locale;
import java.util.Map;

/**
 * Plantillas de borradores del módulo SCVS: acta de junta, informe de la
 * administración y notas a los estados financieros, completadas con el perfil
 * de la compañía y los valores SCVS del ejercicio.
 */
final class ReportTemplates {

    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private ReportTemplates() {}

    /**
     * A null kind makes the string switch throw NullPointerException. When there is no company
     * name, the ruc itself is used, not a bracketed placeholder.
     */
    static String generate(String kind, FinancialDataSource ds, String ruc, int year) {
        // The profile is fetched once and its fields passed to the builders. Only the notes also
        // read capital and social_object from it.
        Map<String,String> profile = ds.loadProfile(ruc, year).values();
        // valueOr trims a present value and replaces a null or blank one with the default, e.g.
        // '  ABC ' becomes 'ABC'.
        String razon   = valueOr(profile.get("company_name"), ruc);
        String ciudad  = valueOr(profile.get("city"), "[CIUDAD]");
        String dir     = valueOr(profile.get("address"), "[DIRECCIÓN]");
        String rep     = valueOr(profile.get("legal_rep_name"), "[REPRESENTANTE LEGAL]");
        return switch (kind) {
            case "ACTA_JUNTA" -> buildMinutes(razon, ciudad, dir, year, rep);
            case "INFORME_GERENCIA" -> buildReport(razon, ciudad, year, rep, ds, ruc);
            default -> buildNotes(razon, ciudad, dir, year, profile, ds, ruc);
        };
    }

    /**
     * Nine arguments fill the placeholders by position, and the four later %d slots all take year.
     * Any added or moved slot needs a matching change in formatted(): too few arguments throw
     * MissingFormatArgumentException, and a String in a %d slot throws
     * IllegalFormatConversionException.
     */
    private static String buildMinutes(String razon, String ciudad, String dir, int year, String rep) {
        return """
                ACTA DE JUNTA GENERAL ORDINARIA UNIVERSAL DE ACCIONISTAS / SOCIOS
                %s

                En la ciudad de %s, a los [DÍA] días del mes de [MES] de %d, en el domicilio de la compañía ubicado en %s, a las [HORA], se reúnen los accionistas / socios que representan la totalidad del capital social.

                ORDEN DEL DÍA
                1. Conocer y resolver sobre el informe de la administración correspondiente al ejercicio económico %d.
                2. Conocer y resolver sobre el Estado de Situación Financiera, Estado del Resultado Integral, Estado de Cambios en el Patrimonio y Estado de Flujos de Efectivo correspondientes al ejercicio económico %d.
                3. Conocer y resolver sobre el destino del resultado del ejercicio, cuando corresponda.
                4. [OTROS PUNTOS, SI APLICA].

                RESOLUCIONES
                Luego de conocer, analizar y deliberar los puntos del orden del día, la Junta resuelve:
                1. [APROBAR / OBSERVAR] el informe de la administración del ejercicio %d.
                2. [APROBAR / OBSERVAR] los estados financieros del ejercicio %d.
                3. [RESOLUCIÓN SOBRE EL RESULTADO DEL EJERCICIO].

                No habiendo más asuntos que tratar, se concede un receso para la elaboración de la presente acta. Reinstalada la sesión, el acta es leída y aprobada por los asistentes.

                Preside / Representante legal: %s
                Secretaría: [NOMBRE]
                Accionistas / socios asistentes: [DETALLE]

                BORRADOR GENERADO POR PRITELOR GESTIÓN 360 · Revisar nombres, quórum, fecha, resoluciones y firmas antes de su uso.
                """.formatted(razon, ciudad, year, dir, year, year, year, year, rep);
    }

    private static String buildReport(String razon, String ciudad, int year, String rep,
                                      FinancialDataSource ds, String ruc) {
        // Each figure is requested from ds separately, under ESF codes 1, 2 and 3 and ER codes 401
        // and 707. They are printed in the lines labelled Total Activo, Total Pasivo, Total
        // Patrimonio, revenue and net result.
        double activo = ds.getScvsValue(ruc, year, "ESF", "1");
        double pasivo = ds.getScvsValue(ruc, year, "ESF", "2");
        double patrim = ds.getScvsValue(ruc, year, "ESF", "3");
        double ingresos = ds.getScvsValue(ruc, year, "ER", "401");
        double resultado = ds.getScvsValue(ruc, year, "ER", "707");

        // Ten arguments in all. The amounts are already formatted strings, so they take %s slots;
        // the city fills the signing line and the representative the signature.
        return """
                INFORME DE LA ADMINISTRACIÓN
                %s
                EJERCICIO ECONÓMICO %d

                Señores Accionistas / Socios:

                Presento a consideración de la Junta el informe de la administración correspondiente al ejercicio económico terminado el 31 de diciembre de %d, junto con una síntesis de la situación financiera y de resultados de la compañía.

                1. SITUACIÓN FINANCIERA
                Total Activo: USD %s
                Total Pasivo: USD %s
                Total Patrimonio: USD %s

                2. RESULTADOS DEL EJERCICIO
                Ingresos de actividades ordinarias: USD %s
                Ganancia / (Pérdida) neta del período: USD %s

                3. ASPECTOS SOCIETARIOS Y ADMINISTRATIVOS
                [DESCRIBIR principales hechos societarios, cumplimiento de resoluciones de Junta, cambios de administración, capital u otros eventos relevantes].

                4. SITUACIÓN OPERATIVA
                [DESCRIBIR evolución de ventas, operaciones, cartera, proveedores, personal, inversiones y contingencias relevantes].

                5. PROPUESTA SOBRE EL RESULTADO
                [DETALLAR propuesta de destino de utilidades o tratamiento de pérdidas, según corresponda y previa revisión legal/contable].

                6. ESTRATEGIA PARA EL SIGUIENTE EJERCICIO
                [DETALLAR objetivos, acciones y riesgos principales].

                %s, [FECHA]

                Atentamente,
                %s
                Representante Legal / Gerencia General

                BORRADOR GENERADO POR PRITELOR GESTIÓN 360 · Completar y revisar antes de aprobación societaria.
                """.formatted(razon, year, year, fmt(activo), fmt(pasivo), fmt(patrim), fmt(ingresos), fmt(resultado), ciudad, rep);
    }

    private static String buildNotes(String razon, String ciudad, String dir, int year,
                                     Map<String,String> profile, FinancialDataSource ds, String ruc) {
        // Uses the same ESF and ER figures as the report, except revenue. The capital is parsed
        // from the profile text instead of being fetched from ds.
        double activo = ds.getScvsValue(ruc, year, "ESF", "1");
        double pasivo = ds.getScvsValue(ruc, year, "ESF", "2");
        double patrim = ds.getScvsValue(ruc, year, "ESF", "3");
        double resultado = ds.getScvsValue(ruc, year, "ER", "707");
        double capital = parse(profile.get("capital"));
        // Twelve arguments in all. razon fills both the heading and the legal name, dir comes
        // before ciudad in the domicile line, and the social object defaults to a bracketed
        // placeholder.
        return """
                NOTAS A LOS ESTADOS FINANCIEROS
                %s
                AL 31 DE DICIEMBRE DE %d

                1. INFORMACIÓN GENERAL
                Razón social: %s
                RUC / identificación: %s
                Domicilio: %s, %s
                Objeto social: %s
                Capital social registrado en SCVS: USD %s

                2. BASE DE PREPARACIÓN
                [INDICAR marco contable aplicable, moneda funcional y criterios generales de preparación].

                3. POLÍTICAS CONTABLES SIGNIFICATIVAS
                [DETALLAR políticas aplicables a efectivo, cuentas por cobrar, inventarios, propiedad planta y equipo, ingresos, impuestos, beneficios a empleados y demás rubros materiales].

                4. ESTADO DE SITUACIÓN FINANCIERA — RESUMEN
                Total Activo: USD %s
                Total Pasivo: USD %s
                Total Patrimonio: USD %s

                5. RESULTADO DEL EJERCICIO
                Ganancia / (Pérdida) neta del período: USD %s

                6. EFECTIVO Y EQUIVALENTES
                [DETALLE Y CONCILIACIÓN].

                7. CUENTAS POR COBRAR
                [DETALLE, antigüedad y deterioro].

                8. PROPIEDAD, PLANTA Y EQUIPO
                [DETALLE de movimientos, depreciación y deterioro].

                9. OBLIGACIONES Y PROVISIONES
                [DETALLE].

                10. PATRIMONIO
                [DETALLE de capital, reservas, resultados acumulados y movimientos del ejercicio].

                11. IMPUESTOS
                [CONCILIACIÓN y saldos tributarios relevantes].

                12. PARTES RELACIONADAS
                [DETALLE, si aplica].

                13. CONTINGENCIAS Y COMPROMISOS
                [DETALLE, si aplica].

                14. HECHOS POSTERIORES
                [DETALLE de eventos posteriores a la fecha de cierre].

                15. APROBACIÓN DE LOS ESTADOS FINANCIEROS
                [FECHA y órgano que autoriza/aprueba].

                BORRADOR GENERADO POR PRITELOR GESTIÓN 360 · Debe completarse con las revelaciones aplicables a la entidad y revisarse antes de su presentación.
                """.formatted(razon, year, razon, ruc, dir, ciudad, valueOr(profile.get("social_object"), "[OBJETO SOCIAL]"),
                fmt(capital), fmt(activo), fmt(pasivo), fmt(patrim), fmt(resultado));
    }

    // ── Helpers ──────────────────────────────────────────────────────
    private static String valueOr(String s, String def) { return s == null || s.isBlank() ? def : s.trim(); }

    /**
     * Accepts either decimal separator, the last one of the two being decimal and the other
     * dropped: '1500,50', '1.500,50' and '1,500.50' all give 1500.5. A missing value falls back to
     * 0 because String.valueOf turns null into 'null'.
     */
    private static double parse(String s) {
        String t = String.valueOf(s).trim();
        t = t.lastIndexOf(',') > t.lastIndexOf('.') ? t.replace(".", "").replace(",", ".") : t.replace(",", "");
        try { return Double.parseDouble(t); } catch (Exception e) { return 0d; }
    }

    /**
     * Uses US grouping and two decimals: 1500.5 prints '1,500.50', and a loss of 250 prints
     * '-250.00', not in parentheses.
     */
    private static String fmt(double v) { return String.format(Locale.US, "%,.2f", v); }
}
