/*
 * Holds one recorded action as plain public fields; ActionLog saves them under the keys Method,
 * Action and Package and rebuilds them from there.
 */
package app.recom;

/**
 * One thing the user did with a recommendation, such as a click, under the method that made it.
 */
public class UserAction {

    public int method;
    public String action;
    public String packageName;

    public UserAction(int method, String action, String packageName) {
        this.method = method;
        this.action = action;
        this.packageName = packageName;
    }
}
