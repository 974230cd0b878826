/**
 * Stand-in for the SMS billing service that the paid menu items send their payment through. The
 * real service is an operator's and is not rebuilt here: this one sends nothing and always
 * answers unpaid. Only a test may set paid, to check what a paid prompt does.
 */
final class SmsBilling {
    static boolean paid;

    /**
     * Sends the payment message and tells whether it was charged.
     */
    static boolean pay() {
        return paid;
    }
}
