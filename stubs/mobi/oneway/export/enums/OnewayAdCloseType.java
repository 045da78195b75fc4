// Stand-in for the Oneway ad SDK: how a shown ad ended (the stand-in's ads always play to the end).
package mobi.oneway.export.enums;

public enum OnewayAdCloseType {
    COMPLETED
}
