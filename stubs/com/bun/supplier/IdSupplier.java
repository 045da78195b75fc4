// Stand-in for the MSA OAID SDK: what the device's id service answers.
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();
}
