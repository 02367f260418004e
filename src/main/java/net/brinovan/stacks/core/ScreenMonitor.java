/*
 * Callback that receives the local screen each time it changes.
 */
package net.brinovan.stacks.core;

import net.brinovan.stacks.core.shared.dto.Screen;

public interface ScreenMonitor {
    void screenUpdated(Screen screen);
}
