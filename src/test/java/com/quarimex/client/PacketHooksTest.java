package com.quarimex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarimex.client.mixin.ClientPacketListenerMixin;
import com.quarimex.client.mixin.PacketArrivalMixin;
import java.util.Set;
import net.minecraft.class_10182;
import net.minecraft.class_243;
import net.minecraft.class_2547;
import net.minecraft.class_2678;
import net.minecraft.class_2708;
import net.minecraft.class_2761;
import net.minecraft.class_2923;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8143;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class PacketHooksTest {
    private final ClientPacketListenerMixin listener = new ClientPacketListenerMixin();

    @Test
    void arrivalOfEachPacketIsNoted() throws Exception {
        int before = PacketQueueHolder.pendingCount.get();
        Hooks.call(new PacketArrivalMixin(), "recordServerTime", new class_2547() { }, new class_2761(20L),
                new CallbackInfo("method_74448", false));
        assertEquals(before + 1, PacketQueueHolder.pendingCount.get());
    }

    @Test
    void chunkPacketsGiveTheChunkRate() throws Exception {
        Hooks.call(listener, "onHandleChunk", new class_2923(4), new CallbackInfo("method_12666", false));
        Thread.sleep(20L);
        Hooks.call(listener, "onHandleChunk", new class_2923(4), new CallbackInfo("method_12666", false));
        double rate = RateMonitor.median(0L);
        assertTrue(rate > 0.0 && rate < 4.0 / 0.019, "chunks per second: " + rate);
    }

    @Test
    void hurtAnimationAfterASwingIsTheServersAnswer() throws Exception {
        class_310 client = class_310.method_1551();
        client.field_1724 = new class_746();
        client.field_1724.id = 1;
        SampleTimer.updateClient(client, 0L);
        Thread.sleep(5L);
        Hooks.call(listener, "onHandleHurtAnimation", new class_8143(2), new CallbackInfo("method_49034", false));
        assertTrue(SampleTimer.computeDelay(0L) >= 5.0);
    }

    @Test
    void aFailingBodyLeavesThePacketUnchanged() throws Exception {
        class_2708 packet = new class_2708(7, new class_10182(class_243.field_1353, class_243.field_1353, 10.0F, 5.0F), Set.of());
        assertSame(packet, Hooks.call(listener, "modifyReceivedPacket", packet));
    }

    @Test
    void joiningAWorldDropsTheAimedShot() throws Exception {
        AimMath.target = new class_742();
        AimMath.endTick = System.nanoTime() + 1_000_000_000L;
        Hooks.call(listener, "signGUI", new class_2678(), new CallbackInfo("method_11120", false));
        assertNull(AimMath.target);
        assertEquals(0L, AimMath.endTick);
    }
}
