/*
 * Contract shared by the analytics back ends: four event callbacks, plus the category, action and
 * payment-type strings they use. Implementers see these implicitly static constants without
 * qualification.
 */
package org.fendarel.satellite.monitoring;

public interface ITracker {

    public static final String AUTHORIZATION             = "Success_authorization";
    public static final String QIWI_PAYMENT              = "QIWI";
    public static final String CREDIT_CARD_PAYMENT       = "CreditCard";
    public static final String SUCCESS_ACTION            = "SUCCESS_ACTION";
    public static final String NEW_ACCOUNT               = "Opening_trading_account";
    public static final String OPEN_REPLENISHMENT        = "Open_Replenishment";
    public static final String REFILL_ACCOUNT            = "Replenishment";

    void trackAuthorization();

    void trackCreationAccount(long type);

    void trackOpenPayment();

    void trackPayment(final String paymentType);
}
