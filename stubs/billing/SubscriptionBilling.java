/*
 * Stand-in for the app store's billing service behind the subscription screen. It answers unpaid;
 * only a test's own call to answerPaidForTest makes it answer paid.
 */
package billing;

public final class SubscriptionBilling {

    private static boolean paid = false;

    private SubscriptionBilling() {
    }

    /** Asks the store for the subscription: true once it is paid. */
    public static boolean subscribe() {
        return paid;
    }

    /** For tests only. */
    public static void answerPaidForTest(boolean answer) {
        paid = answer;
    }
}
