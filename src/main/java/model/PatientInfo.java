package model;

import java.io.Serializable;
import java.util.Date;

/**
 * The patient of the current examination: what the patient form and the worklist fill in, what
 * AppHelper saves between starts and writes into the DICOM files.
 */
public class PatientInfo implements Serializable {
    public String patientId = "";
    public String name = "";
    /** 1 male, 0 female (the worklist's "M..." is 1). */
    public int sex = 1;
    public Date birth = new Date();
    /** First day of the last menstrual period, which the obstetric dates count from. */
    public Date lmp = new Date();
    public String physicianName = "";
    public String accessionNumber = "";
    public String modality = "";
    public String body = "";
    /** When the examination of this patient began (the saved images' exam time). */
    public Date examDate = new Date();

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public Date getBirth() {
        return birth;
    }

    public void setBirth(Date birth) {
        this.birth = birth;
    }

    public String getPhysicianName() {
        return physicianName;
    }

    public void setPhysicianName(String physicianName) {
        this.physicianName = physicianName;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
