package com.obnezo.vega.classes;

/**
 * Cette classe permet de gérer la liste des professionnels de santé.
 *
 */
public class NVSProfessionnelSanteArray extends NVSObjectArray {

    // CONSTANTS
    private static final long serialVersionUID = 4552867433672539142L;

    // METHODS
    public String getNomPrenom(String refPS) {
        // The reference match ignores case. Returns "" when no professional has that reference.
        for (int i = 0; i < this.size(); i++) {
            NVSProfessionnelSante professionnel = (NVSProfessionnelSante) this.get(i);
            if (professionnel.ref.equalsIgnoreCase(refPS))
                return professionnel.getNomPrenom();
        }

        return "";
    }

    // MISC
    @Override
    public String serializeTagItem() {
        return "PS";
    }

}
