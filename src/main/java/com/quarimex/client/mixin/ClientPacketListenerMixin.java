package com.quarimex.client.mixin;

import com.quarimex.client.ClientRegistry;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.QuarimexClient;
import com.quarimex.client.PacketClock;
import com.quarimex.client.PacketTaskFactory;
import com.quarimex.client.RateMonitor;
import com.quarimex.client.RenderUtil;
import com.quarimex.client.SampleTimer;
import com.quarimex.client.TickTiming;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10264;
import net.minecraft.class_1297;
import net.minecraft.class_2596;
import net.minecraft.class_2678;
import net.minecraft.class_2684;
import net.minecraft.class_2707;
import net.minecraft.class_2708;
import net.minecraft.class_2724;
import net.minecraft.class_2743;
import net.minecraft.class_2761;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_2777;
import net.minecraft.class_2923;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards selected packets handled by {@link class_634} to the client's
 * own handlers, and may replace or cancel some of them.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = class_634.class)
public class ClientPacketListenerMixin {

    private static final String THREAD_CHECK =
            "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V";

    @Inject(method = "method_11155", at = @At("TAIL"))
    private void onHandleContainerSetSlots(class_2684 packet, CallbackInfo info) {
        long pack = 88643231176628L;
        long parts = pack ^ 0x6c5c763764c0L;
        FeatureGate.runGated(
                PacketTaskFactory.createTickTask(
                        (char) (parts >>> 48),
                        (int) (parts << 16 >>> 32),
                        (short) (parts << 48 >>> 48)),
                () -> ClientRegistry.handlePacket(0x551a66783f3L ^ 0x7554f47e1275L, packet),
                pack ^ 0xb131c0c4c58L
        );
    }

    @Inject(method = "method_64553", at = @At("TAIL"))
    private void onHandleCooldown(class_10264 cooldown, CallbackInfo info) {
        long seed = 59163306189798L;
        FeatureGate.runGated(
                PacketTaskFactory.createPacketTask(seed ^ 0x416daeedc4d2L),
                () -> ClientRegistry.dispatch(0x40deee52d487L ^ 0x57d970728d78L, cooldown),
                seed ^ 0x6e42c79b780aL
        );
    }

    @Inject(method = "method_11086", at = @At("TAIL"))
    private void onHandleUpdateMobEffect(class_2777 packet, CallbackInfo info) {
        long token = 7484475077778L;
        long parts = token ^ 0x41a81db4d52aL;
        FeatureGate.runGated(
                PacketTaskFactory.createTimedTask(
                        (int) (parts >>> 32),
                        (int) (parts << 32 >>> 48),
                        (int) (parts << 48 >>> 48)),
                () -> {
                    long encoded = 0x3f2d658085b5L ^ 0x24274a7f08e6L;
                    ClientRegistry.applyUpdate(
                            (short) (encoded >>> 48),
                            packet,
                            encoded << 16 >>> 16
                    );
                },
                token ^ 0x5d435d386f7eL
        );
    }

    @Inject(method = "method_11132", at = @At("TAIL"))
    private void onHandleRemoveMobEffect(class_2743 packet, CallbackInfo info) {
        long pairId = 126733493779984L;
        FeatureGate.runGated(
                PacketTaskFactory.createEffectTask(pairId ^ 0x36cc47b1bb5fL),
                () -> {
                    long data = 0x77853b6309a7L ^ 0x2ebfcba448daL;
                    ClientRegistry.applyEffect(
                            data >>> 8,
                            packet,
                            (byte) (data << 56 >>> 56)
                    );
                },
                pairId ^ 0x28ceb0a2a5fcL
        );
    }

    @Inject(method = "method_11079", at = @At("TAIL"))
    private void onHandleSetTime(class_2761 packet, CallbackInfo info) {
        long key = 132378550475541L;
        FeatureGate.runGated(
                PacketTaskFactory.createTimingTask(key ^ 0xf524fbf81f5L),
                () -> TickTiming.sendUpdate(packet.comp_3219(), PacketClock.stamp(34850196799024L ^ 0x5e887859855eL, (class_2596<?>) packet), 34850196799024L ^ 0x55058fe86b80L),
                key ^ 0x23e8083800f9L
        );
    }

    @Inject(method = "method_12666", at = @At("HEAD"))
    private void onHandleChunk(class_2923 chunk, CallbackInfo info) {
        long track = 125247909061970L;
        // Taken before the gated call so the handler sees the arrival time.
        long receivedAt = System.nanoTime();
        FeatureGate.runGated(
                PacketTaskFactory.createHeadTask(track ^ 0x7e03d0972927L),
                () -> RateMonitor.logEvent(chunk.comp_2201(), receivedAt, 0x31a2ab8ec534L ^ 0xe137a5d476L),
                track ^ 0x2a644d62febeL
        );
    }

    @Inject(method = "method_49034", at = @At("TAIL"))
    private void onHandleHurtAnimation(class_8143 packet, CallbackInfo info) {
        long aggro = 68861932078194L;
        FeatureGate.runGated(
                PacketTaskFactory.createSwingTask(aggro ^ 0x23453a4d6fc0L),
                () -> {
                    long enc = 74472445217343L;
                    long encHi = enc ^ 0x567e6a5622a3L;
                    long encLo = enc ^ 0x153db5c9ec6L;
                    ClientRegistry.applyMovement((int) (encLo >>> 32), (char) (encLo << 32 >>> 48), packet.comp_1267(), (char) (encLo << 48 >>> 48));
                    SampleTimer.sendInt(encHi, packet.comp_1267(), System.nanoTime());
                },
                aggro ^ 0x652ceb421f9eL
        );
    }

    @Inject(method = "method_11146", at = @At("TAIL"))
    private void onHandlePlaySound(class_2767 packet, CallbackInfo info) {
        long envId = 13853351624652L;
        long parts = envId ^ 0x3eaa0952a21cL;
        FeatureGate.runGated(
                PacketTaskFactory.createLinkTask(
                        (int) (parts >>> 32),
                        (int) (parts << 32 >>> 32)),
                () -> {
                    long encEnv = 92050430530771L;
                    long encAtk = encEnv ^ 0x5b0198fb8d5eL;
                    long stamp = PacketClock.stamp(encEnv ^ 0x128260f6afbdL, (class_2596<?>) packet);
                    SampleTimer.playSound(
                            ((class_3414) packet.method_11894().comp_349()).comp_3319(),
                            packet.method_11890(), packet.method_11889(),
                            encAtk, packet.method_11893(),
                            stamp
                    );
                },
                envId ^ 0x5714bc582420L
        );
    }

    @Inject(method = "method_11125", at = @At("TAIL"))
    private void onHandleSoundEntity(class_2765 packet, CallbackInfo info) {
        long target = 81161345768140L;
        FeatureGate.runGated(
                PacketTaskFactory.createEntityTask(target ^ 0x496e8d1b59f7L),
                () -> {
                    long encTarget = 37901817616469L;
                    long encRot = encTarget ^ 0x2ac105ad01d8L;
                    long stamp = PacketClock.stamp(encTarget ^ 0x6342fda0233bL, (class_2596<?>) packet);
                    class_310 client = class_310.method_1551();
                    class_1297 entity = client.field_1687 == null
                            ? null
                            : client.field_1687.method_8469(packet.method_11883());
                    if (entity != null) {
                        SampleTimer.playSound(
                                ((class_3414) packet.method_11882().comp_349()).comp_3319(),
                                entity.method_23317(), entity.method_23318(),
                                encRot, entity.method_23321(),
                                stamp
                        );
                    }
                },
                target ^ 0x125d196d0120L
        );
    }

    @ModifyVariable(method = "method_11157", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2600;method_11074(Lnet/minecraft/class_2596;Lnet/minecraft/class_2547;Lnet/minecraft/class_11980;)V", shift = At.Shift.AFTER), argsOnly = true)
    private class_2708 modifyReceivedPacket(class_2708 server_links) {
        long encPkt = 69506554902565L;
        long parts = encPkt ^ 0x207fd76e698L;
        return (class_2708) FeatureGate.callGated(
                (int) (parts >>> 32),
                PacketTaskFactory.createArgTask(encPkt ^ 0x7a4ef4d19649L),
                () -> {
                    long xenv = 0x7bb8fd5e09c3L ^ 0x334141a331baL;
                    return RenderUtil.applyKey(
                            (int) (xenv >>> 32),
                            (byte) (xenv << 32 >>> 56),
                            (int) (xenv << 40 >>> 40),
                            server_links
                    );
                },
                (short) (parts << 32 >>> 48),
                server_links,
                (int) (parts << 48 >>> 48)
        );
    }

    @Inject(method = "method_11092", cancellable = true, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2600;method_11074(Lnet/minecraft/class_2596;Lnet/minecraft/class_2547;Lnet/minecraft/class_11980;)V", shift = At.Shift.AFTER))
    private void handleReceivedPacket(class_2707 packet, CallbackInfo info) {
        long env = 94946195022344L;
        long methodId = env ^ 0x3d61ddab008fL;
        long enc = env ^ 0x6b6adecf7cb5L;
        int methodIdI = (int) (enc >>> 32);
        int mask = (int) (enc << 32 >>> 48);
        int len = (int) (enc << 48 >>> 48);
        Boolean shouldCancel = (Boolean) FeatureGate.callGated(
                methodIdI,
                PacketTaskFactory.createCancelTask(methodId),
                () -> RenderUtil.testKey(packet, 0x614512ec9c17L ^ 0x78b0505218d7L),
                (short) mask, false, len
        );
        if (shouldCancel) {
            info.cancel();
        }
    }

    @Inject(method = "method_11120", at = @At("TAIL"))
    private void signGUI(class_2678 packet, CallbackInfo info) {
        long home = 95495800571460L;
        FeatureGate.runGated(
                PacketTaskFactory.createFlushTask(home ^ 0x19dc5107a671L),
                QuarimexClient::handleEvent,
                home ^ 0xd5799075da8L
        );
    }

    @Inject(method = "method_11117", at = @At("TAIL"))
    private void bookGUI(class_2724 packet, CallbackInfo info) {
        long book = 59596280539706L;
        FeatureGate.runGated(
                PacketTaskFactory.createFlushTask(book ^ 0x7935df634a0fL),
                QuarimexClient::handleEvent,
                book ^ 0x6dbe1763b1d6L
        );
    }
}
