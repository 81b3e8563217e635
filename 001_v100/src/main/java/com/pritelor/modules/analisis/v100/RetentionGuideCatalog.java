/*
 * Holds the fixed tables behind a retention guide. These are the buyer and supplier categories,
 * twenty-one payment concepts, and a VAT retention percentage for every buyer/supplier/VAT-class
 * triple. Each concept carries an income retention percentage and a VAT class. incomeRate and
 * vatRate turn a user's three choices into percentages. Both return null when a choice is missing
 * or is the "No sé / revisar" option, so callers can tell "needs review" apart from a real zero.
 * All state is static and built once when the class initialises, so every lookup sees the finished
 * VAT_RATES table.
 */
package com.pritelor.modules.analisis.v100;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RetentionGuideCatalog {
    private RetentionGuideCatalog() {}

    /**
     * incomeRate is a percentage, not a fraction: 2.0 means 2%, since RetentionMath.amount divides
     * by 100. vatClass must match a class string used in buildVatRates, otherwise vatRate falls
     * back to zero for this concept.
     */
    public record Concept(String label, BigDecimal incomeRate, String vatClass, String help) {
        /**
         * Returns only the label, so anywhere a Concept is turned into text it shows the label
         * instead of the record's default field dump.
         */
        @Override public String toString() { return label; }
    }

    /**
     * These strings are compared literally in incomeRate, vatRate and the VAT_RATES keys, so
     * renaming an entry here needs the same change in all of those. The last entry is the value
     * that makes both lookups return null.
     */
    public static final List<String> BUYERS = List.of(
            "Contribuyente especial",
            "Agente de retención",
            "No agente de retención",
            "Exportador habitual (CE/agente)",
            "No sé / revisar"
    );

    /**
     * Only the first three entries have VAT_RATES rows. "No sé / revisar" makes vatRate return
     * null before the table is consulted.
     */
    public static final List<String> SUPPLIERS = List.of(
            "Contribuyente especial",
            "Otro proveedor (agente o normal)",
            "Proveedor con excepción de retención IVA",
            "No sé / revisar"
    );

    /**
     * Concepts sharing a vatClass, such as the many "SERVICIOS" ones, get the same VAT percentage
     * while their income percentages differ. BigDecimal keeps fractional values like 1.75 exact.
     * The self-test expects exactly this many entries.
     */
    public static final List<Concept> CONCEPTS = List.of(
            new Concept("Bienes / mercadería / materiales / repuestos", new BigDecimal("2.0"), "BIENES", "Compra normal de productos, materiales, equipos, repuestos o mercadería."),
            new Concept("Construcción / obra material inmueble", new BigDecimal("2.0"), "CONSTRUCCION", "Obras de construcción, urbanización, lotización o similares."),
            new Concept("Servicio con mano de obra de persona natural", new BigDecimal("3.0"), "SERVICIOS", "Ej.: instalación, reparación o mantenimiento donde predomina el trabajo manual."),
            new Concept("Servicio profesional o intelectual de persona natural", new BigDecimal("10.0"), "PROFESIONAL_PN", "Ej.: honorarios profesionales o servicios donde predomina el intelecto."),
            new Concept("Servicio profesional prestado por sociedad", new BigDecimal("5.0"), "SERVICIOS", "Servicio profesional facturado por una compañía o sociedad."),
            new Concept("Consultoría / asesoría profesional de sociedad", new BigDecimal("5.0"), "CONSULTORIA", "Consultoría o asesoría profesional facturada por una sociedad."),
            new Concept("Consultoría / asesoría de persona natural", new BigDecimal("10.0"), "CONSULTORIA", "Consultoría o asesoría prestada por persona natural."),
            new Concept("Comisión pagada a sociedad", new BigDecimal("5.0"), "SERVICIOS", "Comisiones facturadas por sociedades residentes."),
            new Concept("Arrendamiento de inmueble de persona natural", new BigDecimal("10.0"), "ARRENDAMIENTO_PN", "Alquiler de inmueble pagado a persona natural."),
            new Concept("Publicidad / medios de comunicación", new BigDecimal("3.0"), "SERVICIOS", "Facturas de medios de comunicación o agencias de publicidad."),
            new Concept("Transporte privado pasajeros / público o privado de carga", new BigDecimal("1.0"), "SERVICIOS", "Servicios de transporte señalados por la normativa."),
            new Concept("RIMPE Emprendedor - compra de bienes", new BigDecimal("1.0"), "BIENES", "Proveedor RIMPE Emprendedor por actividad sujeta al régimen."),
            new Concept("RIMPE Emprendedor - compra de servicios", new BigDecimal("1.0"), "SERVICIOS", "Proveedor RIMPE Emprendedor por actividad sujeta al régimen."),
            new Concept("RIMPE Negocio Popular (actividad RIMPE, nota de venta preimpresa)", new BigDecimal("0.0"), "BIENES", "Retención IR 0% en el supuesto señalado por la resolución."),
            new Concept("Agropecuario estado natural - compra directa al productor", new BigDecimal("1.0"), "BIENES", "Bienes agrícolas, avícolas, pecuarios, etc. en estado natural, comprados al productor."),
            new Concept("Agropecuario estado natural - comercializador no productor", new BigDecimal("1.75"), "BIENES", "Bienes agropecuarios en estado natural adquiridos a comercializador no productor."),
            new Concept("Energía eléctrica", new BigDecimal("2.0"), "SERVICIOS", "Pago por energía eléctrica."),
            new Concept("Seguro / reaseguro", new BigDecimal("2.0"), "SERVICIOS", "Primas de seguros o reaseguros."),
            new Concept("Arrendamiento mercantil (leasing)", new BigDecimal("2.0"), "SERVICIOS", "Cuotas de arrendamiento mercantil, incluida opción de compra."),
            new Concept("Liquidación de compra de bienes/servicios", new BigDecimal("3.0"), "LIQUIDACION", "Operación sustentada con liquidación de compra."),
            new Concept("Otro pago sin porcentaje específico", new BigDecimal("3.0"), "SERVICIOS", "Solo cuando el pago no tenga un porcentaje específico en la resolución.")
    );

    /**
     * Built once during class initialisation and wrapped unmodifiable, so the map returned by
     * vatRates() cannot be changed by callers.
     */
    private static final Map<String, BigDecimal> VAT_RATES = buildVatRates();

    /**
     * Fills 4 buyers × 3 suppliers × 7 VAT classes = 84 rows, each group of seven in the same
     * class order. put overwrites a repeated key, so an accidental duplicate row would leave fewer
     * than 84 entries; the self-test catches that count. LinkedHashMap keeps iteration in the
     * order written here.
     */
    private static Map<String, BigDecimal> buildVatRates() {
        Map<String, BigDecimal> map = new LinkedHashMap<>();
        // Example key: "Contribuyente especial|Contribuyente especial|BIENES" maps to 10.0.
        put(map, "Contribuyente especial", "Contribuyente especial", "BIENES", "10.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "SERVICIOS", "20.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "CONSULTORIA", "20.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "CONSTRUCCION", "30.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "PROFESIONAL_PN", "20.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "ARRENDAMIENTO_PN", "20.0");
        put(map, "Contribuyente especial", "Contribuyente especial", "LIQUIDACION", "100.0");

        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "BIENES", "30.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "SERVICIOS", "70.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "CONSULTORIA", "70.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "CONSTRUCCION", "30.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "PROFESIONAL_PN", "100.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "ARRENDAMIENTO_PN", "100.0");
        put(map, "Contribuyente especial", "Otro proveedor (agente o normal)", "LIQUIDACION", "100.0");

        // A supplier with a VAT retention exception gets 0.0 for every class, and this holds in
        // all four buyer groups below as well.
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "BIENES", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "SERVICIOS", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "CONSULTORIA", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "CONSTRUCCION", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "PROFESIONAL_PN", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "ARRENDAMIENTO_PN", "0.0");
        put(map, "Contribuyente especial", "Proveedor con excepción de retención IVA", "LIQUIDACION", "0.0");

        // For this buyer, a "Contribuyente especial" supplier yields zero in every class,
        // LIQUIDACION included.
        put(map, "Agente de retención", "Contribuyente especial", "BIENES", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "SERVICIOS", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "CONSULTORIA", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "CONSTRUCCION", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "PROFESIONAL_PN", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "ARRENDAMIENTO_PN", "0.0");
        put(map, "Agente de retención", "Contribuyente especial", "LIQUIDACION", "0.0");

        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "BIENES", "30.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "SERVICIOS", "70.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "CONSULTORIA", "70.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "CONSTRUCCION", "30.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "PROFESIONAL_PN", "100.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "ARRENDAMIENTO_PN", "100.0");
        put(map, "Agente de retención", "Otro proveedor (agente o normal)", "LIQUIDACION", "100.0");

        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "BIENES", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "SERVICIOS", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "CONSULTORIA", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "CONSTRUCCION", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "PROFESIONAL_PN", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "ARRENDAMIENTO_PN", "0.0");
        put(map, "Agente de retención", "Proveedor con excepción de retención IVA", "LIQUIDACION", "0.0");

        // For this buyer, the only non-zero VAT rows are LIQUIDACION at 100.0 with the first two
        // supplier kinds. This matches incomeRate, where LIQUIDACION is the only class that keeps
        // its income rate for such a buyer.
        put(map, "No agente de retención", "Contribuyente especial", "BIENES", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "SERVICIOS", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "CONSULTORIA", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "CONSTRUCCION", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "PROFESIONAL_PN", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "ARRENDAMIENTO_PN", "0.0");
        put(map, "No agente de retención", "Contribuyente especial", "LIQUIDACION", "100.0");

        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "BIENES", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "SERVICIOS", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "CONSULTORIA", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "CONSTRUCCION", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "PROFESIONAL_PN", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "ARRENDAMIENTO_PN", "0.0");
        put(map, "No agente de retención", "Otro proveedor (agente o normal)", "LIQUIDACION", "100.0");

        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "BIENES", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "SERVICIOS", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "CONSULTORIA", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "CONSTRUCCION", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "PROFESIONAL_PN", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "ARRENDAMIENTO_PN", "0.0");
        put(map, "No agente de retención", "Proveedor con excepción de retención IVA", "LIQUIDACION", "0.0");

        // This buyer gets a flat 30.0 in every class unless the supplier has the exception.
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "BIENES", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "SERVICIOS", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "CONSULTORIA", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "CONSTRUCCION", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "PROFESIONAL_PN", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "ARRENDAMIENTO_PN", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Contribuyente especial", "LIQUIDACION", "30.0");

        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "BIENES", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "SERVICIOS", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "CONSULTORIA", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "CONSTRUCCION", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "PROFESIONAL_PN", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "ARRENDAMIENTO_PN", "30.0");
        put(map, "Exportador habitual (CE/agente)", "Otro proveedor (agente o normal)", "LIQUIDACION", "30.0");

        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "BIENES", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "SERVICIOS", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "CONSULTORIA", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "CONSTRUCCION", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "PROFESIONAL_PN", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "ARRENDAMIENTO_PN", "0.0");
        put(map, "Exportador habitual (CE/agente)", "Proveedor con excepción de retención IVA", "LIQUIDACION", "0.0");
        // Only the unmodifiable view leaves this method; the backing LinkedHashMap is never
        // exposed.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The key joins buyer, supplier and class with "|" in that order, and vatRate rebuilds keys
     * the same way, so both must change together. new BigDecimal(String) keeps the written scale,
     * e.g. "30.0" has scale 1, so values should be compared with compareTo rather than equals.
     */
    private static void put(Map<String, BigDecimal> map, String buyer, String supplier, String vatClass, String value) {
        map.put(buyer + "|" + supplier + "|" + vatClass, new BigDecimal(value));
    }

    /**
     * Returns the same unmodifiable instance on every call.
     */
    public static Map<String, BigDecimal> vatRates() { return VAT_RATES; }

    public static BigDecimal incomeRate(String buyer, Concept concept) {
        // Null, not zero, signals that the answer cannot be determined from the choices given.
        if (concept == null || buyer == null || buyer.equals("No sé / revisar")) return null;
        // A LIQUIDACION concept keeps its income rate for any buyer; other concepts keep it only
        // for the three agent-type buyers. Example: "No agente de retención" with "Liquidación de
        // compra de bienes/servicios" gives 3.0, but with "Bienes / mercadería / materiales /
        // repuestos" it gives zero.
        if (concept.vatClass().equals("LIQUIDACION") || buyer.equals("Contribuyente especial") || buyer.equals("Agente de retención") || buyer.equals("Exportador habitual (CE/agente)")) {
            return concept.incomeRate();
        }
        // Any other buyer string, including an unlisted one, gets ZERO rather than null.
        return BigDecimal.ZERO;
    }

    public static BigDecimal vatRate(String buyer, String supplier, Concept concept) {
        // Either side being the review option yields null, even though the other side and the
        // concept are known.
        if (concept == null || buyer == null || supplier == null || buyer.equals("No sé / revisar") || supplier.equals("No sé / revisar")) return null;
        // Example: "Agente de retención", "Otro proveedor (agente o normal)" and a concept of
        // class ARRENDAMIENTO_PN gives 100.0. A triple with no row, such as an unlisted buyer
        // string, falls back to ZERO rather than null.
        return VAT_RATES.getOrDefault(buyer + "|" + supplier + "|" + concept.vatClass(), BigDecimal.ZERO);
    }
}
