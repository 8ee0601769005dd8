/*
 * Doctor record built on NVSPersonne, whose reference is tagged NUMPRESCRI both when serialized
 * and in tasks. It sizes its coordinates section from up to three rows (telephone 1, telephone 2,
 * address), and it turns off extra phone numbers and email by doing nothing or returning an empty
 * string.
 */
package com.obnezo.vega.classes;

public class NVSMedecin extends NVSPersonne
{
    @Override
    public void serialize()
    {
        super.serialize();
    }

	@Override
	public String serializeTagReference()
	{
		return "NUMPRESCRI";
	}
	
    /**
     * Left empty so no extra phone numbers are written for a doctor.
     */
    @Override
    public void serializeOthersPhoneNumber() {}

    // index of the last defined row: telephone 1 = 0, telephone 2 = 1, adresse = 2
    @Override
    public int rowMaxInSectionCoordonnees()
    {
        // Each later check overwrites j, so the result is the highest defined row, or -1 when none
        // is defined; with only telephone 1 and the address defined it returns 2.
        int j = -1;
        if(telephone1IsDefined())
        {
            j = 0;
        }
        if(telephone2IsDefined())
        {
            j = 1;
        }
        if(adresseIsDefined())
        {
            j = 2;
        }
        return j;
    }

    @Override
    public int rowCountInSectionCoordonnees()
    {
        // Counts the defined rows, from 0 to 3; with only telephone 2 and the address it gives 2.
        int j = 0;
        if(telephone1IsDefined())
        {
            j++;
        }
        if(telephone2IsDefined())
        {
            j++;
        }
        if(adresseIsDefined())
        {
            j++;
        }
        return j;
    }
    
    public int getLineCountInCoordinate() {
    	// Gives the same count as rowCountInSectionCoordonnees.
    	int j = 0;
    	
        if(telephone1IsDefined())
        {
            j++;
        }
        if(telephone2IsDefined())
        {
            j++;
        }
        if(adresseIsDefined())
        {
            j++;
        }
        
        return j;
    }
        
    
    @Override
    public String emailField()
    {
    	// Empty name, so doctors have no email field.
    	return "";
    }
    
    @Override
    public String getTaskFichier() {return "MEDECINS";}
    
    @Override
    public String getTaskRefFieldName() {return "NUMPRESCRI";}

}
