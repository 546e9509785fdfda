// Stand-in for the ExecutableItems API (no ExecutableItems here): only the members CustomItemSupport reaches.
package com.ssomar.score.api.executableitems;

import com.ssomar.score.api.executableitems.config.ExecutableItemInterface;

import java.util.Optional;

import standin.plugins.CustomItemPlugin;

public class ExecutableItemsAPI {

    // Static, as CustomItemSupport invokes it without a receiver
    public static Optional<ExecutableItemInterface> getExecutableItem(String id) {
        return CustomItemPlugin.isKnown("ExecutableItems", id)
                ? Optional.of(new ExecutableItemInterface(id)) : Optional.empty();
    }
}
