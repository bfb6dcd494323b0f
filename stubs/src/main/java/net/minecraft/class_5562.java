// Stand-in for Minecraft 1.21.1 (intermediary name class_5562 = BlockEntityTickInvoker / TickingBlockEntity): only what MelvaVo calls.
package net.minecraft;

public interface class_5562 {
}
