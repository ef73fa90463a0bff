/*
 * Pairs a CSSSelector with the CSSRules for it; both are set once by the constructor and only read
 * afterwards.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class CSSEntry {
    private CSSSelector selector;
    private CSSRules rules;

    public CSSEntry(CSSSelector selector, CSSRules rules) {
        this.selector = selector;
        this.rules = rules;
    }

    public CSSSelector getSelector() {
        return selector;
    }

    public CSSRules getRules() {
        return rules;
    }
}
