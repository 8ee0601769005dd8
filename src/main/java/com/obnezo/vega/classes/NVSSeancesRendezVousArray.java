/*
 * Joins appointment-to-seance links with the shared global seance list to build, per appointment,
 * the ordered seances to show or count. The two-argument getSeances does the join, and every other
 * lookup starts from it, filtering by state, counting cotation states, or inserting a cloned
 * cotation 2 copy after each seance. Seances are returned as the shared objects, except the
 * copies, which are clones so their cotation type can change without touching the stored seance.
 */
package com.obnezo.vega.classes;

import com.obnezo.vega.VegaDataContainer;

import java.util.ArrayList;

public class NVSSeancesRendezVousArray extends NVSObjectArray {

	private static final long serialVersionUID = 5449442612811376926L;
	
	
	public NVSSeancesRendezVous getSeanceRendezVous(String idrdv)
	{
		for (int i=0; i<this.size(); i++)
		{
			NVSSeancesRendezVous s = (NVSSeancesRendezVous)this.get(i);
			if (s.ref.equalsIgnoreCase(idrdv)) return s;
		}
		return null;
	}
	
	public ArrayList<NVSSeances> getSeances(String idrdv, Number etatseance)
	{
		return getSeances(idrdv, etatseance, false);
	}
	
	public ArrayList<NVSSeances> getSeances(String idrdv, Number etatseance, boolean nvsOnly)
	{
		// ss is a copy of res, holding the same items (cotation 2 copies included), so items can
		// be removed from res while ss is walked by index without skipping entries.
		ArrayList<NVSSeances> res = getSeances(idrdv, nvsOnly);
		ArrayList<NVSSeances> ss = new ArrayList<NVSSeances>(res);
		for (int i =0; i<ss.size(); i++)
		{
			NVSSeances s = ss.get(i);
			if (s.etat != etatseance)
			{
				res.remove(s);
			}
		}
		return res;
	}
	
	public int getSeancesCountWithState(String idrdv, boolean state, boolean nvsOnly) {
		ArrayList<NVSSeances> ss = getSeances(idrdv, nvsOnly); 
		int total = 0;
		for (int i=0; i<ss.size(); i++)
		{
			NVSSeances s = ss.get(i);
			
			// Type One seances count by etatCotation1; type Two count by etatCotation2 only when
			// cotation2 is not "0"; any other type is ignored.
			if (s.seanceCotationType.intValue() == NVSSeances.SeanceCotationTypeOne)
			{
				if (s.etatCotation1.booleanValue() == state)
				{
					total++;
				}
			}
			else if (s.seanceCotationType.intValue() == NVSSeances.SeanceCotationTypeTwo)
			{
				if (!s.cotation2.equalsIgnoreCase("0"))
				{
					if (s.etatCotation2.booleanValue() == state)
					{
						total++;
					}
				}
			}
		}
		return total;
	}
	
	public ArrayList<NVSSeances> getSeances(String idrdv)
	{
		return getSeances(idrdv, false);
	}

	public ArrayList<NVSSeances> getSeances(String idrdv, boolean nvsonly)
	{
		ArrayList<NVSSeances> ret = new ArrayList<NVSSeances>();
		ArrayList<NVSSeances> norepotageseances = new ArrayList<NVSSeances>();
		NVSObjectArray ss = VegaDataContainer.seancesArray;
		
		for (int i=0; i< this.size(); i++)
		{
			NVSSeancesRendezVous srdv = (NVSSeancesRendezVous)this.get(i);
			// Several links with the same appointment can point at the same seance number, and the
			// seance is then added once per link.
			if (srdv.ref.equalsIgnoreCase(idrdv))
			{
				for(int j=0; j<ss.size(); j++)
				{
					NVSSeances sns = (NVSSeances)ss.get(j);
					if (sns.ref.equalsIgnoreCase(srdv.numseance))
					{
							// MCI, MM and MAU seances are appended at the end of the list
							if (sns.codeprest.startsWith("MCI") ||
									sns.codeprest.startsWith("MM") || 
									sns.codeprest.startsWith("MAU"))
							{
								norepotageseances.add(sns);
							}
							else
							{					
								ret.add(sns);
								// add a cotation 2 copy of the seance
								if (nvsonly == true)
								{
									NVSSeances seanceCot = (NVSSeances)ss.get(j);
									try {
										seanceCot = (NVSSeances)seanceCot.clone();
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}
									seanceCot.seanceCotationType = NVSSeances.SeanceCotationTypeTwo;
									ret.add(seanceCot);
								}
							}
					}
				}
			}
		}
		// Example: for codeprests MM2, AB and CD found in that order, the result is AB, CD, MM2.
		ret.addAll(norepotageseances);
		
		return ret;
	}
	
	public ArrayList<NVSSeances> getSeancesAndCotationsGestion(String idrdv)
	{
		// ret and seances are two lists over the same objects; insertions go into ret only, while
		// seances keeps the original indexes.
		ArrayList<NVSSeances> ret = getSeances(idrdv);
		
		ArrayList<NVSSeances> seances = getSeances(idrdv);
		// number of copies already inserted before the current seance
		int inserted = 0;
		for (int i=0; i<seances.size(); i++)
		{
			NVSSeances s = seances.get(i);
			
			if (!s.cotation2.equalsIgnoreCase("0"))
			{
				try {
					NVSSeances sn = (NVSSeances)s.clone();
					sn.seanceCotationType = NVSSeances.SeanceCotationTypeTwo;
					// Example: for A, B, C where A and C have a cotation 2, A's copy goes to index
					// 1, giving A, A', B, C, then C's goes to 2+1+1=4, giving A, A', B, C, C'.
					ret.add((i+1+inserted),sn);
					inserted++;
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		return ret;
	}
	

	@Override
	public String serializeTagItem() {
		return "SEANCESRDV";
	}
	
	

}
