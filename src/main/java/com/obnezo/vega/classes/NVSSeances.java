/*
 * Holds one session's codeprest, two values cotation1 and cotation2 each with an on/off flag, an
 * etat and a demiCotation setting, and converts them to and from tagged strings. xmlUpdate fills
 * the fields from tags, serialize writes them back, and getTaskValueForField exposes them to the
 * task layer. When only the second value is on, that value is shifted into the first slot.
 */
package com.obnezo.vega.classes;

public class NVSSeances extends NVSObject implements Cloneable {
	public static final int SOINS_ETAT_ACTIVE = 1;
	public static final int SOINS_ETAT_ANNULE = 6;

	public static final int SeanceCotationTypeOne=0;
	public static final int SeanceCotationTypeTwo=1;

	public static final int SeanceDemiCotationTypeNo=1;
	public static final int SeanceDemiCotationTypeYes=2;


	public String numseance="";
	public String codeprest="";
	public String cotation1="";
	public String cotation2="";
	public Boolean etatCotation1=true;
	public Boolean etatCotation2=true;
	/**
	 * etat starts at SOINS_ETAT_ACTIVE, and demiCotation takes SeanceDemiCotationTypeNo or
	 * SeanceDemiCotationTypeYes.
	 */
	public Integer etat=SOINS_ETAT_ACTIVE;
	public Integer seanceCotationType=SeanceCotationTypeOne;
	public Integer demiCotation=SeanceDemiCotationTypeNo;
	@Override
	protected void serialize() {
		super.serialize();
		// The reference goes out under NUMSEANCE, the tag that xmlUpdate reads back into ref.
		serializeIfNecessary(ref, serializeTagReference());
		serializeIfNecessary(codeprest, "CODEPREST");
		serializeIfNecessary(cotation1, "COTATION1");
		serializeIfNecessary(cotation2, "COTATION2");
		serializeIfNecessary(etatCotation1.toString(), "ETAT_COTATION1");
		serializeIfNecessary(etatCotation2.toString(), "ETAT_COTATION2");
		serializeIfNecessary(etat.toString(),"ETAT");
		serializeIfNecessary(demiCotation.toString(),"DEMICOTA");
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void xmlUpdate(String name, String value) {
		// ref → reference
		if (name.compareTo("NUMSEANCE")==0) {
			ref=value;
		} else 
			if (name.compareTo("CODEPREST")==0) {
				codeprest=value;
			} else
				if (name.compareTo("COTATION1")==0) {
					cotation1=value;
					// A value of "0" switches the flag off, and any other value leaves the flag as
					// it was. Tag order matters: COTATION1 "0" followed by ETAT_COTATION1 "true"
					// ends with the flag true.
					etatCotation1=cotation1.equalsIgnoreCase("0")?false:etatCotation1;
				} 
				else
					if (name.compareTo("COTATION2")==0) {
						cotation2=value;
						etatCotation2=cotation2.equalsIgnoreCase("0")?false:etatCotation2;
					} else
						if (name.compareTo("ETAT_COTATION1")==0) {
							etatCotation1=Boolean.parseBoolean(value);
						} else
							if (name.compareTo("ETAT_COTATION2")==0) {
								etatCotation2=Boolean.parseBoolean(value);
							} else
								if (name.compareTo("ETAT")==0) {
									// Integer.parseInt throws NumberFormatException on empty or
									// non-numeric ETAT or DEMICOTA text.
									etat=Integer.parseInt(value);
								} else
									if (name.compareTo("DEMICOTA")==0) {
										demiCotation=Integer.parseInt(value);
									} else
									super.xmlUpdate(name, value);
	}

	@Override
	public String getTaskValueForField(String fieldName) {
		if (fieldName.equalsIgnoreCase("NUMSEANCE"))
			return ref;
		else 
			if (fieldName.equalsIgnoreCase("CODEPREST"))
				return codeprest;
			else 
				if (fieldName.equalsIgnoreCase("COTATION1"))
					return (!etatCotation1 && etatCotation2)?cotation2:cotation1;
				else
					if (fieldName.equalsIgnoreCase("COTATION2"))
						return (!etatCotation1 && etatCotation2)?"0":!etatCotation2?"0":cotation2;
					else 
						if (fieldName.equalsIgnoreCase("ETAT_COTATION1"))
							return String.valueOf(etatCotation1);
						else
							if (fieldName.equalsIgnoreCase("ETAT_COTATION2"))
								return String.valueOf(etatCotation2);
							else
								if (fieldName.equalsIgnoreCase("ETAT"))
									return String.valueOf(etat);
								else
									if (fieldName.equalsIgnoreCase("DEMICOTA"))
										return String.valueOf(demiCotation);
									else
									return super.getTaskValueForField(fieldName);
	}

	public int compareTo(NVSSeances otherSeance) {
		return 0;
	}

	@Override
	public String getTaskFichier() {
		return "SEANCES";
	}

	@Override
	public String getTaskRefFieldName() {
		return "NUMSEANCE";
	}

	@Override
	public String serializeTagReference(){
		return "NUMSEANCE";
	}

}
