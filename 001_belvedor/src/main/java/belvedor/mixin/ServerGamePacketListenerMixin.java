/*
 * Runs at the head of method_12062 and only acts when the entity id in the packet belongs to an
 * NPC. Packets for other ids, or those that arrive when no server is present or method_18854 is
 * false, go on to the normal handler.
 */
package belvedor.mixin;

import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import belvedor.BelveDorMod;
import belvedor.action.ActionTrigger;
import belvedor.npc.Npc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes interactions with an NPC entity to the NPC and never forwards the packet to the vanilla handler. */
@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerMixin {

    @Shadow
    public class_3222 field_14140;

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void npcs$onInteract(class_2824 packet, CallbackInfo ci) {
        MinecraftServer server = BelveDorMod.server();
        if (server == null || !server.method_18854()) {
            return;
        }
        // The id comes through InteractPacketAccessor; a null result means the packet is not for
        // an NPC.
        Npc npc = BelveDorMod.npcs().byEntityId(((InteractPacketAccessor) packet).npcs$entityId());
        if (npc == null) {
            return;
        }
        // Cancelled before the dispatch, so the normal handler doesn't run for NPC ids even when
        // no action fires.
        ci.cancel();
        class_3222 clicker = field_14140;
        // method_34209 calls one of these three callbacks.
        packet.method_34209(new class_2824.class_5908() {
            @Override
            public void method_34219(class_1268 hand) {
                // Only hand field_5808 triggers RIGHT_CLICK; other hands are ignored.
                if (hand == class_1268.field_5808) {
                    npc.interact(clicker, ActionTrigger.RIGHT_CLICK);
                }
            }

            @Override
            public void method_34220(class_1268 hand, class_243 location) {}

            @Override
            public void method_34218() {
                // Gives LEFT_CLICK, and no hand check is made here.
                npc.interact(clicker, ActionTrigger.LEFT_CLICK);
            }
        });
    }
}
