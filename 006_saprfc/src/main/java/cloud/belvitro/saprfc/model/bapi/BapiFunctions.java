/*
 * Names the two BAPI function modules that commit or roll back a transaction.
 */
package cloud.belvitro.saprfc.model.bapi;

public enum BapiFunctions {

    BAPI_TRANSACTION_COMMIT, BAPI_TRANSACTION_ROLLBACK;
}
