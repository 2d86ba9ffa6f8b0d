package com.symbol.paymentmgr;

interface IPaymentManager {
    String processXML(String profileXml);
}
