// Stand-in for the platform: the editor of an org field; its list may show leaf orgs only.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean onlyDisplayOrgLeaves;

    public void setIsOnlyDisplayOrgLeaves(boolean onlyDisplayOrgLeaves) {
        this.onlyDisplayOrgLeaves = onlyDisplayOrgLeaves;
    }

    public boolean isOnlyDisplayOrgLeaves() {
        return onlyDisplayOrgLeaves;
    }
}
