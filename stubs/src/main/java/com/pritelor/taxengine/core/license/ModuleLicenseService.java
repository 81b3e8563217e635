/*
 * Stand-in for the host program's licence server client: the host program is not in this
 * repository. It always refuses: no key, setting, date or flag enables any licence code.
 */
package com.pritelor.taxengine.core.license;

public final class ModuleLicenseService {
    public boolean isEnabled(String licenseCode) { return false; }

    public String moduleStatus(String licenseCode) {
        return "SIN LICENCIA · " + licenseCode + " no está autorizado en este equipo";
    }

    public String moduleExpirationDateText(String licenseCode) { return "sin vigencia"; }

    /** Nothing to reload: the refusal does not depend on any state. */
    public void refresh() {}
}
