/*
 * Filters and updates a list of photos by patient, reference, file name and detail, the last used
 * as the document nature. The getPhotos overloads are the base filters, and the count, nature and
 * by-file-name lookups build on them, each result being a new array. archived and
 * archivedDocuments call archiveItem or unArchiveItem on every matching photo in place.
 */
package com.obnezo.vega.classes;

/**
 * NVSPhotoArray gère un tableau de photographies.
 *
 */
public class NVSPhotoArray extends NVSObjectArray {

    // CONSTANTS
    private static final long serialVersionUID = 2853039494223662850L;

    // METHODS
    public NVSPhotoArray getPhotos(String refBenef, boolean onlyActive) {
        NVSPhotoArray listPhoto = new NVSPhotoArray();
        NVSPhoto currentPhoto;

        for (int i=0; i < this.size(); i++) {
            currentPhoto = this.get(i);

            // onlyActive drops photos whose removedStatut is set; the patient ref is compared
            // ignoring case.
            if (onlyActive) {
                if (currentPhoto.refPatient.equalsIgnoreCase(refBenef) && !currentPhoto.removedStatut)
                    listPhoto.add(currentPhoto);
            } else {
                if (currentPhoto.refPatient.equalsIgnoreCase(refBenef))
                    listPhoto.add(currentPhoto);
            }
        }

        return listPhoto;
    }

    public NVSPhotoArray getPhotos(String refBenef, boolean onlyActive, String fileNature) {
        NVSPhotoArray listPhoto = new NVSPhotoArray();
        NVSPhoto currentPhoto;

        for (int i=0; i < this.size(); i++) {
            currentPhoto = this.get(i);

            if (onlyActive) {
                // Same filter as the two-argument overload, plus a case-insensitive match of
                // detail against fileNature.
                if (currentPhoto.refPatient.equalsIgnoreCase(refBenef) && currentPhoto.removedStatut == false && currentPhoto.detail.equalsIgnoreCase(fileNature))
                    listPhoto.add(currentPhoto);
            } else {
                if (currentPhoto.refPatient.equalsIgnoreCase(refBenef) && currentPhoto.detail.equalsIgnoreCase(fileNature))
                    listPhoto.add(currentPhoto);
            }
        }

        return listPhoto;
    }

    public NVSPhoto getPhotoPatient(String fileName, String refPatient) {
        NVSPhoto currentPhoto;

        // Searches active photos only; getPhotos always returns a new array, so the null check
        // always passes. The first filename match, ignoring case, wins.
        NVSPhotoArray listPhoto = this.getPhotos(refPatient, true);

        if (listPhoto != null) {
            for (int i=0; i < listPhoto.size(); i++) {
                currentPhoto = listPhoto.get(i);

                if (currentPhoto.filename.equalsIgnoreCase(fileName))
                    return currentPhoto;
            }
        }

        return null;
    }

    public NVSPhoto getPhoto(String photoRef) {
        NVSPhoto currentPhoto;

        for (int i=0; i < this.size(); i++) {
            currentPhoto = this.get(i);

            if (currentPhoto.ref.equalsIgnoreCase(photoRef))
                return currentPhoto;
        }

        return null;
    }

    public void archived(String photoRef, boolean archive) {
        NVSPhoto currentPhoto;

        for (int i=0; i < this.size(); i++) {
            currentPhoto = this.get(i);

            // Does not stop at the first hit: every photo whose ref matches, ignoring case, is
            // updated.
            if (currentPhoto.ref.equalsIgnoreCase(photoRef)) {
                if (archive)
                    currentPhoto.archiveItem();
                else
                    currentPhoto.unArchiveItem();
            }
        }
    }

    public void archivedDocuments(String refPatient, boolean archive) {
        NVSPhoto currentPhoto;

        for (int i=0; i < this.size(); i++) {
            currentPhoto = this.get(i);

            // Applies to every photo of the patient, including ones already archived or already
            // restored.
            if (currentPhoto.refPatient.equalsIgnoreCase(refPatient)) {
                if (archive)
                    currentPhoto.archiveItem();
                else
                    currentPhoto.unArchiveItem();
            }
        }
    }

    public int getPhotosCount(String patientRef, boolean onlyActive) {
        NVSPhotoArray listPhoto = this.getPhotos(patientRef, onlyActive);
        return listPhoto.size();
    }

    public int getPhotosCountOfNature(String refPatient, boolean onlyActive, String fileNature, String refOrdonnance) {
        // With refOrdonnance null, every photo of the nature counts; otherwise only photos whose
        // refOrdonance matches, ignoring case. Example: a photo with detail "X" and refOrdonance
        // "R1" counts for ("X", null) and ("X", "R1") but not for ("X", "R2").
        NVSPhotoArray listPhoto = this.getPhotos(refPatient, onlyActive);

        int count = 0;

        for (int i=0; i < listPhoto.size(); i++) {
            if (listPhoto.get(i).detail.equalsIgnoreCase(fileNature)) {
                if (refOrdonnance == null) {
                    count++;
                } else {
                    if (listPhoto.get(i).refOrdonance.equalsIgnoreCase(refOrdonnance))
                        count++;
                }
            }
        }

        return count;
    }

    public NVSPhotoArray getPhotosOfNature(String refPatient, boolean onlyActive, String fileNature) {
        // Same result as the three-argument getPhotos, with no prescription filter.
        NVSPhotoArray listPhoto = this.getPhotos(refPatient, onlyActive, fileNature);
        return listPhoto;
    }

    /**
     * This array only ever holds photos, so the element comes back typed.
     */
    @Override
    public NVSPhoto get(int index) {
        return (NVSPhoto) super.get(index);
    }

    // MISC
    @Override
    public String serializeTagItem() {
        return "PHOTO";
    }
}
