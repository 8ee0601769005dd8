/*
 * Answers queries over a list of prescriptions, each method scanning the whole list from index 0.
 * Lookups by beneficiary and treating doctor feed the prescriber views.
 * getMedecinPrescripteurArray builds the distinct prescriber list, and the count and by-index
 * methods rebuild it on every call, so its order must stay the same between those calls.
 * getBeneficiaireOrdonnances returns a new array of the beneficiary's active prescriptions, sorted
 * by end-of-treatment date through NVSOrdonnance.compareTo.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Cette classe permet de gérer un tableau d'ordonnances.
 *
 */
public class NVSOrdonnanceArray extends NVSObjectArray {

    // CONSTANTS
    private static final long serialVersionUID = -6951308264596804942L;

    // METHODS
    public ArrayList<String> getMedecinPrescripteurArray(String refBeneficiaire, String refMedecinPrincipal) {
        // Keeps first-seen order with no duplicates. Example: for the given beneficiary, doctors
        // M1, M2, M1 and an empty ref with principal M2 give [M1]. M2 is left out as the
        // principal, the empty ref is dropped, and the second M1 is already listed.
        ArrayList<String> listeMedecinPrescripteur = new ArrayList<String>();
        NVSOrdonnance ordonnance;

        for (int i = 0; i < this.size(); i++) {
            ordonnance = this.get(i);

            if (ordonnance.refBeneficiaire.compareTo(refBeneficiaire) == 0) {
                // An empty principal excludes no one; a non-empty principal excludes exactly that
                // doctor ref, compared case-sensitively.
                if (!(refMedecinPrincipal.compareTo("") != 0 && refMedecinPrincipal.compareTo(ordonnance.refMedecinTraitant) == 0)) {
                    if (ordonnance.refMedecinTraitant.compareTo("") != 0) {
                        // indexOf relies on equals, so refs that differ only in case are kept as
                        // separate entries.
                        if (listeMedecinPrescripteur.indexOf(ordonnance.refMedecinTraitant) == -1)
                            listeMedecinPrescripteur.add(ordonnance.refMedecinTraitant);
                    }
                }
            }

        }

        return listeMedecinPrescripteur;
    }

    public NVSOrdonnance getOrdonnance(String refOrdonnance) {
        NVSOrdonnance ordonnance;
        for (int i = 0; i < this.size(); i++) {
            ordonnance = this.get(i);
            // The first match wins, compared ignoring case; returns null when nothing matches.
            if (ordonnance.ref.equalsIgnoreCase(refOrdonnance))
                return ordonnance;
        }

        return null;
    }

    public int getMedecinPrescripteurCount(String refBeneficiaire, String refMedecinPrincipal) {
        return getMedecinPrescripteurArray(refBeneficiaire, refMedecinPrincipal).size();
    }

    public NVSMedecin getMedecinPrescripteur(String refBeneficiaire, Integer index, String refMedecinPrincipal, NVSMedecinArray listeMedecins) {
        // Rebuilds the prescriber list, so index follows getMedecinPrescripteurArray's order. An
        // index outside 0 to count-1 makes ArrayList.get throw IndexOutOfBoundsException.
        String refMedPresc = this.getMedecinPrescripteurArray(refBeneficiaire, refMedecinPrincipal).get(index.intValue());

        NVSMedecin medecinPrescripteur = listeMedecins.getMedecin(refMedPresc);
        return medecinPrescripteur;
    }

    public String getDateOrdonnance(String refOrdonnance) {

        NVSOrdonnance ordonnance;
        for (int i = 0; i < this.size(); i++) {
            ordonnance = this.get(i);

            // Matched case-sensitively, unlike getOrdonnance; an unknown ref gives the empty
            // string rather than null.
            if (ordonnance.ref.compareTo(refOrdonnance) == 0)
                return ordonnance.dateOrdonnance;

        }

        return "";
    }

    public String getDateFinOrdonnance(String refBeneficiaire) {
        NVSOrdonnance ordonnance;

        for (int i = 0; i < this.size(); i++) {
            ordonnance = this.get(i);

            // Returns the end date of the first prescription in list order for this beneficiary,
            // not of the latest one; gives the empty string when the beneficiary has none.
            if (ordonnance.refBeneficiaire.compareTo(refBeneficiaire) == 0)
                return ordonnance.dateFinTraitement;

        }

        return "";
    }

    public NVSOrdonnanceArray getBeneficiaireOrdonnances(String refBeneficiaire, String refMedecinPrincipal) {

        NVSOrdonnanceArray ordonnanceBeneficiaireArray = new NVSOrdonnanceArray();

        for (int i = 0; i < this.size(); i++) {
            NVSOrdonnance ordonnance = this.get(i);

            // Keeps an active prescription of the beneficiary (ignoring case) in two cases: when
            // no principal is given, or when its treating doctor equals the given principal.
            if (ordonnance.removedStatut == false
                    && ((ordonnance.refBeneficiaire.equalsIgnoreCase(refBeneficiaire)) && refMedecinPrincipal.equalsIgnoreCase("")
                    || (ordonnance.refBeneficiaire.equalsIgnoreCase(refBeneficiaire))
                    && (ordonnance.refMedecinTraitant.equalsIgnoreCase(refMedecinPrincipal)) && !refMedecinPrincipal.equalsIgnoreCase("")))
                ordonnanceBeneficiaireArray.add(ordonnance);
        }

        // Sorted ascending with NVSOrdonnance.compareTo, so the smallest dateFinTraitement string
        // comes first.
        Collections.sort((ArrayList) ordonnanceBeneficiaireArray);

        return ordonnanceBeneficiaireArray;
    }

    /**
     * This array only ever holds prescriptions, so the element comes back typed.
     */
    @Override
    public NVSOrdonnance get(int index) {
        return (NVSOrdonnance) super.get(index);
    }

    // METHODS
    @Override
    public String serializeTagItem() {
        return "ORDO";
    }
}
