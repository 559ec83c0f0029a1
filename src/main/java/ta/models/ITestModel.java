/*
 * Gives a test model a status string that each implementation must supply.
 */
package ta.models;

public interface ITestModel {
    String getStatus();
}
