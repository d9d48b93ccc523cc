package org.dcm4che3.data;

/**
 * Stand-in for Tag of the dcm4che data module (org.dcm4che3.data), which no registry here serves:
 * the tags the project names, each the DICOM standard's (group, element) number as one int.
 */
public final class Tag {
    public static final int AccessionNumber = 0x00080050;
    public static final int Modality = 0x00080060;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientSex = 0x00100040;
    public static final int MedicalAlerts = 0x00102000;
    public static final int Allergies = 0x00102110;
    public static final int RequestingPhysician = 0x00321032;
    public static final int ScheduledProcedureStepStartDate = 0x00400002;
    public static final int ScheduledProcedureStepStartTime = 0x00400003;
    public static final int ScheduledPerformingPhysicianName = 0x00400006;
    public static final int ScheduledProcedureStepDescription = 0x00400007;
    public static final int ScheduledProcedureStepID = 0x00400009;
    public static final int ScheduledStationName = 0x00400010;
    public static final int ScheduledProcedureStepSequence = 0x00400100;

    private Tag() {
    }
}
