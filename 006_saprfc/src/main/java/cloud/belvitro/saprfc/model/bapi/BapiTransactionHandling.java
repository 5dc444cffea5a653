/*
 * Transaction handling choices: commit, commit and wait, or none.
 */
package cloud.belvitro.saprfc.model.bapi;

public enum BapiTransactionHandling {

    COMMIT,
    COMMIT_AND_WAIT,
    NONE;
}
