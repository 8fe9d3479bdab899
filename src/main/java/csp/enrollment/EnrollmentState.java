/*
 * Status values stored in the enrollstatus column; EnrollmentTask matches OFFLINE
 * case-insensitively.
 */
package csp.enrollment;

public enum EnrollmentState {
    OFFLINE("offline"),
    REGISTERED("registered"),
    ENROLLED("enrolled");

    public final String value;

    private EnrollmentState(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

}
