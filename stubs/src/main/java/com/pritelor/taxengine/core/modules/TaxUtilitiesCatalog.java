/*
 * Stand-in for the host program's catalog of tax add-ons: the host program is not in this
 * repository. An add-on code names its module id and its licence code.
 */
package com.pritelor.taxengine.core.modules;

import java.util.Locale;

public final class TaxUtilitiesCatalog {
    private TaxUtilitiesCatalog() {}

    public record Item(String code, String name, String description, boolean released) {}

    public static String moduleId(String code) { return "PRITELOR-" + code.toUpperCase(Locale.ROOT); }

    public static String licenseCode(String code) { return code.toUpperCase(Locale.ROOT); }
}
