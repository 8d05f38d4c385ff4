package stub.pay;

/**
 * Stand-in for the payment service the app hands a trade to. Payment services are not rebuilt
 * here, so every trade is answered unpaid; nothing in the app can mark a fee paid.
 */
public class PaymentService {
    public static final String UNPAID = "未支付";

    /** Takes the trade and answers its state: always unpaid. */
    public static String pay(String outTradeNo, String subject, String body, String totalFee) {
        return UNPAID;
    }
}
