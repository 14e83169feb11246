/*
 * Tracks whether the device detail screen accepts input: enterDetail clears both flags, and a full
 * readback or a manual fallback unlocks it until the next enterDetail.
 */
package com.dalnofen.aroma;

final class DeviceDetailLoadState {
    // 进入详情后，需完整读回或允许手动回退后才可交互。
    private boolean completeReadbackLoaded;
    private boolean manualFallbackAllowed;

    void enterDetail() {
        // 每次进入详情都清空上一次的读回状态。
        completeReadbackLoaded = false;
        manualFallbackAllowed = false;
    }

    void completeReadback() {
        completeReadbackLoaded = true;
        manualFallbackAllowed = false;
    }

    void allowManualFallback() {
        manualFallbackAllowed = true;
    }

    boolean blocksInteraction() {
        return !canInteract();
    }

    boolean canInteract() {
        return completeReadbackLoaded || manualFallbackAllowed;
    }
}
