/*
 * Declares a class with no fields, methods or mixin annotations.
 */
package com.lanranex.skinsrich.mixin;

public class MixinServerGamePacketListenerImpl {
}
