/**
 * Immutable record of one paused execution: display text, app id, approval id, and the execution
 * uuid used in the approval URL.
 */
public class ApprovalDetails {
    private String approvalData;
    private String appId;
    private String approvalId;
    private String UUID;

    public ApprovalDetails(String approvalData, String appId, String approvalId, String UUID) {
        this.approvalData = approvalData;
        this.appId = appId;
        this.approvalId = approvalId;
        this.UUID = UUID;
    }

    public String getApprovalData() {
        return approvalData;
    }

    public String getAppId() {
        return appId;
    }

    public String getApprovalId() {
        return approvalId;
    }

    public String getUUID() {
        return UUID;
    }
}
