// Stand-in for Minecraft's Entity (intermediary class_1297): id, UUID, type, world, position, rotation and the
// synced data tracker with the base entity fields (0 flags, 1 air, 2 custom name, 3 name visible, 4 silent,
// 5 no gravity, 6 pose, 7 frozen ticks).
package net.minecraft;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger field_5978 = new AtomicInteger();
    protected static final class_2940<Byte> field_5990 = new class_2940<>(0, class_2941.BYTE);
    private static final class_2940<Integer> AIR = new class_2940<>(1, class_2941.INTEGER);
    private static final class_2940<Optional<class_2561>> CUSTOM_NAME = new class_2940<>(2, class_2941.OPTIONAL_TEXT);
    private static final class_2940<Boolean> NAME_VISIBLE = new class_2940<>(3, class_2941.BOOLEAN);
    private static final class_2940<Boolean> SILENT = new class_2940<>(4, class_2941.BOOLEAN);
    private static final class_2940<Boolean> NO_GRAVITY = new class_2940<>(5, class_2941.BOOLEAN);
    protected static final class_2940<class_4050> field_18064 = new class_2940<>(6, class_2941.POSE);
    private static final class_2940<Integer> FROZEN_TICKS = new class_2940<>(7, class_2941.INTEGER);

    private final int id = field_5978.incrementAndGet();
    private final class_1299<?> type;
    private final class_2945 dataTracker = new class_2945();
    protected double x, y, z;
    protected float yaw, pitch;
    protected class_1937 world;
    protected UUID uuid = UUID.randomUUID();

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        dataTracker.add(field_5990, (byte) 0);
        dataTracker.add(AIR, 300);
        dataTracker.add(CUSTOM_NAME, Optional.empty());
        dataTracker.add(NAME_VISIBLE, false);
        dataTracker.add(SILENT, false);
        dataTracker.add(NO_GRAVITY, false);
        dataTracker.add(field_18064, class_4050.field_18076);
        dataTracker.add(FROZEN_TICKS, 0);
        type.defineTraits(dataTracker);
    }

    /** Reads the base entity keys of a saved-entity tag, then the keys of this type's traits. */
    void readTag(class_2487 tag) {
        class_1299.Read r = new class_1299.Read(tag, dataTracker);
        r.apply("Air", AIR, e -> r.intIn(e, Short.MIN_VALUE, Short.MAX_VALUE));
        r.apply("CustomName", CUSTOM_NAME, e -> Optional.of(class_2561.method_43470(r.string(e))));
        r.apply("CustomNameVisible", NAME_VISIBLE, r::bool);
        r.apply("Silent", SILENT, r::bool);
        r.apply("NoGravity", NO_GRAVITY, r::bool);
        r.apply("TicksFrozen", FROZEN_TICKS, e -> r.intIn(e, 0, Integer.MAX_VALUE));
        r.apply("Glowing", field_5990, e -> flag(r.bool(e), 0x40));
        r.apply("Invisible", field_5990, e -> flag(r.bool(e), 0x20));
        type.readTraits(r);
    }

    private byte flag(boolean on, int bit) {
        byte flags = dataTracker.get(field_5990);
        return (byte) (on ? flags | bit : flags & ~bit);
    }

    /** The network id, taken from the shared counter when the entity was made. */
    public int getId() {
        return id;
    }

    public class_1299<?> getType() {
        return type;
    }

    public UUID method_5667() {
        return uuid;
    }

    /** The scoreboard name: the UUID for entities, the profile name for players. */
    public String method_5820() {
        return uuid.toString();
    }

    public class_2945 method_5841() {
        return dataTracker;
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_1937 method_73183() {
        return world;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_243 method_73189() {
        return method_19538();
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    /** Eye height above the feet from the type's dimensions. */
    public double method_23320() {
        return y + type.method_18386().comp_2187();
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    @Override
    public String toString() {
        return class_7923.field_41177.method_10221(type) + "#" + id;
    }
}
