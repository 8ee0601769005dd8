package com.obnezo.vega;

import com.obnezo.vega.classes.NVSRendezVous;

/**
 * One row of the feuille de route list: holds the appointment that RDVAdapter renders.
 */
public class RDVRow {
	public NVSRendezVous rdv;

	public RDVRow(NVSRendezVous rdv) {
		this.rdv = rdv;
	}

	public NVSRendezVous getRdv() {
		return rdv;
	}
}
