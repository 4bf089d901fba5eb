/*
 * Models a home-automation device record and the enums that describe what each hardware model and
 * device type can do. Model lists the Types it may take. Type carries features, a trigger, a
 * status-reader factory, a command group and per-channel sub-types. CommandGroup lists Commands
 * with their one-byte opcodes. A Device is built from parallel key and value arrays by fromString,
 * written out by toMap, and carried through a Parcel, whose read and write orders must match.
 * Changing the model or type resets the trigger, and the trigger setters and getters only act when
 * the type's Trigger and the chosen Trigger.Type make a field apply.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.util.HexUtils;
import com.sollevia.common.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Mutable device record; compareTo orders devices by their order field, and Parcelable lets an
 * instance be written to a Parcel and rebuilt through CREATOR.
 */
public class Device implements Parcelable, Comparable<Device> {
    /**
     * Capabilities a Type can declare; Type.hasFeature, Device.hasFeatures and the static filter
     * methods test against these sets.
     */
    public enum Feature {
        RANDOM_ID,
        PAIRING,
        THERMAL,
        THERMAL_HEATER,
        THERMAL_COOLER,
        LIGHT,
        DIMMER,
        SWITCH,
        RGB,
        SHUTTER,
        SENSOR,
        MOTION_SENSOR,
        TEMPERATURE_SENSOR,
        DOOR_SENSOR
    }

    /**
     * Sets of Commands a Type accepts, each with an optional array of device configuration
     * commands. The full list keeps its declared order, while a second user list, built once in
     * the constructor, holds NULL followed only by the commands that have a label.
     */
    public enum CommandGroup {
        SWITCH(null,
               Command.ON,
               Command.OFF,
               Command.TOGGLE),
        SWITCH_433(null,
                   Command.ON,
                   Command.OFF),
        TOGGLE(null,
               Command.TOGGLE),
        DIMMER(new DeviceConfig.Command[] { DeviceConfig.Command.LIMITS },
               Command.ON,
               Command.OFF,
               Command.TOGGLE,
               Command.DIM,
               Command.DIM_UP,
               Command.DIM_DOWN,
               Command.DIM_A,
               Command.DIM_STOP,
               Command.DIM_TO_10,
               Command.DIM_TO_20,
               Command.DIM_TO_30,
               Command.DIM_TO_40,
               Command.DIM_TO_50,
               Command.DIM_TO_60,
               Command.DIM_TO_70,
               Command.DIM_TO_80,
               Command.DIM_TO_90,
               Command.DIM_TO_100),
        SHUTTER_433(null,
                    Command.SHUTTER_OPEN,
                    Command.SHUTTER_CLOSE,
                    Command.TOGGLE),
        SHUTTER(new DeviceConfig.Command[] { DeviceConfig.Command.LIMITS },
                Command.SHUTTER_OPEN,
                Command.SHUTTER_CLOSE,
                Command.SHUTTER_STOP,
                Command.TOGGLE),
        THERMOSTAT(null,
                   Command.TH_MODE_OFF,
                   Command.TH_MODE_HOLIDAY,
                   Command.TH_MODE_ECO,
                   Command.TH_MODE_COMFORT,
                   Command.TH_MODE_AUTO),
        RGB_DIMMER(null,
                   Command.ON,
                   Command.OFF,
                   Command.TOGGLE,
                   Command.RGB,
                   Command.RGB_C,
                   Command.RGB_PLUS);

        /**
         * Every command of the group in declared order, including those without a label.
         */
        private final Command[] mCommands;
        /**
         * NULL followed by the labelled commands of mCommands; the thermostat trigger setters and
         * getters check against this list.
         */
        private final Command[] mUserCommands;
        /**
         * Configuration commands tied to the group, or null; among the constants only DIMMER and
         * SHUTTER set one.
         */
        private final DeviceConfig.Command[] mDeviceConfigCommands;

        /**
         * Builds the user list from the varargs. Worked example for DIMMER: NULL is added, then
         * ON, OFF and TOGGLE are kept because they have labels. DIM through DIM_STOP are skipped
         * because their label id is 0, and DIM_TO_10 through DIM_TO_100 are kept, giving 14 user
         * commands. THERMOSTAT gives NULL plus its five modes, six in all.
         */
        CommandGroup(@Nullable DeviceConfig.Command[] deviceConfigCommands, @NonNull Command... commands) {
            mCommands = commands;

            List<Command> userCommands = null;
            if (mCommands != null) {
                userCommands = new ArrayList<>(mCommands.length);
                // NULL always leads the user list, so Command.NULL passes containsUserCommand for
                // every group; this is how setTriggerThermostatLowCommand(Command.NULL) gets
                // through the group check.
                userCommands.add(Command.NULL);
                for (Command cmd : mCommands) {
                    // A label id of 0 marks a command with no label, which stays out of the user
                    // list but remains in mCommands.
                    if (cmd.getLabelResId() != 0) {
                        userCommands.add(cmd);
                    }
                }
            }
            mUserCommands = userCommands != null ? userCommands.toArray(new Command[userCommands.size()]) : null;

            mDeviceConfigCommands = deviceConfigCommands;
        }

        public Command[] getCommands() {
            return mCommands;
        }

        public Command[] getUserCommands() {
            return mUserCommands;
        }

        public DeviceConfig.Command[] getDeviceConfigCommands() {
            return mDeviceConfigCommands;
        }

        /**
         * Wraps the array in a list view and compares entries with equals, which for enum
         * constants is identity; the cost is linear in the size of the group.
         */
        public boolean containsUserCommand(Command command) {
            return Arrays.asList(mUserCommands).contains(command);
        }

        public boolean containsCommand(Command command) {
            return Arrays.asList(mCommands).contains(command);
        }
    }

    /**
     * Describes how a Type's trigger behaves. It sets how many threshold values the trigger takes,
     * from 0 to 2, counted from non-zero label ids. It also decides whether there is one action or
     * a low and a high action, and how each action is labelled for a given Trigger.Type.
     */
    public enum Trigger {
        GENERIC_SINGLE_ACTION(true),
        /**
         * Door sensor trigger with no threshold values but two actions. The low action uses the
         * door-open labels and the high action uses the door-close labels, each varying by trigger
         * type.
         */
        DOOR_SENSOR(false) {
            @Override
            public String getLowActionLabel(Context context, Type type) {
                // Starts from the trigger type's default label id; only SCENARIO, DEVICE and
                // THERMOSTAT override it, so any other type keeps its default id.
                int res = type.getDefaultActionLabelResId();
                switch (type) {
                    case SCENARIO:
                        res = R.string.trigger_door_open_action_scenario_label;
                        break;

                    case DEVICE:
                        res = R.string.trigger_door_open_action_device_label;
                        break;

                    case THERMOSTAT:
                        res = R.string.trigger_door_open_action_thermostat_label;
                        break;
                }

                return context.getString(res);
            }

            @Override
            public String getHighActionLabel(Context context, Type type) {
                int res = type.getDefaultActionLabelResId();
                switch (type) {
                    case SCENARIO:
                        res = R.string.trigger_door_close_action_scenario_label;
                        break;

                    case DEVICE:
                        res = R.string.trigger_door_close_action_device_label;
                        break;

                    case THERMOSTAT:
                        res = R.string.trigger_door_close_action_thermostat_label;
                        break;
                }

                return context.getString(res);
            }
        },
        /**
         * The only constant built with two label ids, so it is the only one with two threshold
         * values, and through the range constructor it is not single-action.
         */
        TEMPERATURE_SENSOR(R.string.trigger_temperature_range_low_label,
                           R.string.trigger_temperature_range_high_label);

        private final int mLowValueLabelResId;
        private final int mHighValueLabelResId;
        private final boolean mIsSingleAction;

        /**
         * Counts the non-zero label ids: TEMPERATURE_SENSOR gives 2, while GENERIC_SINGLE_ACTION
         * and DOOR_SENSOR give 0. Device accepts a low value only when this count is above 0 and a
         * high value only when it is above 1.
         */
        public int getValuesCount() {
            return (mLowValueLabelResId != 0 ? 1 : 0) + (mHighValueLabelResId != 0 ? 1 : 0);
        }

        public boolean hasValues() {
            return getValuesCount() > 0;
        }

        public String getLowValueLabel(Context context) {
            return mLowValueLabelResId != 0 ? context.getString(mLowValueLabelResId) : null;
        }

        public String getHighValueLabel(Context context) {
            return mLowValueLabelResId != 0 ? context.getString(mHighValueLabelResId) : null;
        }

        public boolean isSingleAction() {
            return mIsSingleAction;
        }

        /**
         * The default action labels ignore the trigger and return the trigger type's generic
         * label, which is null for NONE; DOOR_SENSOR overrides both the low and high versions.
         */
        public String getLowActionLabel(Context context, Type type) {
            return type.getDefaultActionLabel(context);
        }

        public String getHighActionLabel(Context context, Type type) {
            return type.getDefaultActionLabel(context);
        }

        /**
         * Range constructor: a trigger with no values becomes single-action, and one with any
         * value gets separate low and high actions.
         */
        Trigger(@StringRes int rangeLowLabelResId, @StringRes int rangeHighLabelResId) {
            mLowValueLabelResId = rangeLowLabelResId;
            mHighValueLabelResId = rangeHighLabelResId;
            mIsSingleAction = !hasValues();
        }

        /**
         * Value-less constructor; the single-action flag is given directly, which is how
         * DOOR_SENSOR gets two actions without any threshold values.
         */
        Trigger(boolean singleAction) {
            mHighValueLabelResId = mLowValueLabelResId = 0;
            mIsSingleAction = singleAction;
        }

        /**
         * What a trigger acts on: nothing, a device, a scenario or a thermostat. The integer value
         * is what fromString reads and toMap writes under the trigger key.
         */
        public enum Type {
            NONE(0,
                 R.string.trigger_type_off_label,
                 0,
                 false),
            DEVICE(1,
                   R.string.trigger_type_device_label,
                   R.string.trigger_generic_action_device_label,
                   true),
            SCENARIO(2,
                     R.string.trigger_type_scenario_label,
                     R.string.trigger_generic_action_scenario_label,
                     false),
            THERMOSTAT(3,
                       R.string.trigger_type_thermostat_label,
                       R.string.trigger_generic_action_thermostat_label,
                       true);

            private final int mValue;
            private final int mTitleLabelResId;
            private final int mDefaultActionLabelResId;
            /**
             * True for DEVICE and THERMOSTAT, whose actions are command opcodes aimed at a device
             * id; Device ignores the trigger device id and commands for the other types.
             */
            private final boolean mHasDevice;

            Type(int value, @StringRes int titleLabelResId, @StringRes int defaultActionLabelResId, boolean hasDevice) {
                mValue = value;
                mTitleLabelResId = titleLabelResId;
                mDefaultActionLabelResId = defaultActionLabelResId;
                mHasDevice = hasDevice;
            }

            @Nullable
            public String getDefaultActionLabel(Context context) {
                return mDefaultActionLabelResId != 0 ? context.getString(mDefaultActionLabelResId) : null;
            }

            @StringRes
            public int getDefaultActionLabelResId() {
                return mDefaultActionLabelResId;
            }

            @Nullable
            public String getTitle(Context context) {
                return mTitleLabelResId != 0 ? context.getString(mTitleLabelResId) : null;
            }

            @StringRes
            public int getTitleLabelResId() {
                return mTitleLabelResId;
            }

            public boolean hasDevice() {
                return mHasDevice;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Linear search over the constants; an unknown value such as 7 falls back to NONE
             * rather than null.
             */
            public static Type fromValue(int value) {
                for (Type type : values()) {
                    if (type.getValue() == value) {
                        return type;
                    }
                }

                return NONE;
            }
        }
    }

    /**
     * Commands with a one-byte opcode and an optional label resource; a label id of 0 means the
     * command is unlabelled, which keeps it out of CommandGroup user lists.
     */
    @SuppressWarnings("unused")
    public enum Command {
        NULL(0x00, R.string.cmd_null),
        ON(0x01, R.string.cmd_on),
        OFF(0x02, R.string.cmd_off),
        TOGGLE(0x03, R.string.cmd_toggle),
        DIM(0x04),
        DIM_UP(0x05),
        DIM_DOWN(0x06),
        DIM_A(0x07),
        DIM_STOP(0x08),
        SHUTTER_OPEN(0x09, R.string.cmd_shutter_open),
        SHUTTER_CLOSE(0x0A, R.string.cmd_shutter_close),
        SHUTTER_STOP(0x0B),
        RGB(0x0C),
        RGB_C(0x0D),
        RGB_PLUS(0x0E),
        OPEN_SLOW(0x0F),
        SET_SHORT(0x10),
        SET_5S(0x11),
        SET_10S(0x12),
        CLOSE_SLOW(0x13),
        DIM_STOP2(0x14),
        SET_LONG_UP(0x15),
        STUDY(0x16),
        DEL_BUTTON(0x17),
        DEL_ALL(0x18),
        DOOR_CLOSE(0x19),
        DOOR_OPEN(0x1A),
        SET_TARGET_TEMP(0x1D),
        BROADCAST_QUERY(0x1F),
        QUERY_STATUS(0x20),
        REPORT_STATUS(0x21),
        TH_MODE_OFF(0x60, R.string.cmd_th_mode_off),
        TH_MODE_HOLIDAY(0x61, R.string.cmd_th_mode_holiday),
        TH_MODE_ECO(0x62, R.string.cmd_th_mode_eco),
        TH_MODE_COMFORT(0x63, R.string.cmd_th_mode_comfort),
        TH_MODE_AUTO(0x64, R.string.cmd_th_mode_auto),
        /**
         * Opcodes from 0x80 upward are stored as negative bytes, so 0xF1 becomes -15; fromOpCode
         * compares the same signed byte, so lookups still match.
         */
        DIM_TO_10(0xF1, R.string.cmd_dim_to_10),
        DIM_TO_20(0xF2, R.string.cmd_dim_to_20),
        DIM_TO_30(0xF3, R.string.cmd_dim_to_30),
        DIM_TO_40(0xF4, R.string.cmd_dim_to_40),
        DIM_TO_50(0xF5, R.string.cmd_dim_to_50),
        DIM_TO_60(0xF6, R.string.cmd_dim_to_60),
        DIM_TO_70(0xF7, R.string.cmd_dim_to_70),
        DIM_TO_80(0xF8, R.string.cmd_dim_to_80),
        DIM_TO_90(0xF9, R.string.cmd_dim_to_90),
        DIM_TO_100(0xFA, R.string.cmd_dim_to_100);

        private final byte mOpCode;
        private final int mLabelResId;

        Command(int opCode) {
            this(opCode, 0);
        }

        Command(int opCode, @StringRes int labelResId) {
            // The narrowing cast keeps only the low eight bits of the opcode.
            mOpCode = (byte) opCode;
            mLabelResId = labelResId;
        }

        public byte getOpCode() {
            return mOpCode;
        }

        @StringRes
        public int getLabelResId() {
            return mLabelResId;
        }

        /**
         * Falls back to the constant name when there is no label resource, so unlabelled commands
         * such as DIM_UP still show as text.
         */
        public String getLabel(Context context) {
            return mLabelResId != 0 ? context.getString(mLabelResId) : name();
        }

        /**
         * Returns null, not NULL, when no command has the opcode. Callers must pass the signed
         * byte form, for example (byte) 0xF1 for DIM_TO_10.
         */
        public static Command fromOpCode(byte opCode) {
            for (Command command : values()) {
                if (command.getOpCode() == opCode) {
                    return command;
                }
            }

            return null;
        }
    }

    /**
     * Hardware models identified by a one-byte id. Each model lists the Types it may take, or null
     * when it lists none, and some also list sister Types; Device.getSisters returns that list
     * only when the device's current type is in it.
     */
    public enum Model {
        NULL(0x00, R.string.device_model_null, new Type[] { Type.NULL }, null),
        EMITRBTN(0x01, R.string.device_model_emitrbtn, new Type[] { Type.EMITRBTN }, null),
        RGB_DIM(0x05, R.string.device_model_rgb_dim, new Type[] { Type.RGB_DIM }, null),
        M_SENSOR(0x07, R.string.device_model_m_sensor, new Type[] { Type.M_SENSOR }, null),
        T_SENSOR(0x08, R.string.device_model_t_sensor, new Type[] { Type.T_SENSOR }, null),
        D_SENSOR(0x09, R.string.device_model_d_sensor, new Type[] { Type.D_SENSOR }, null),
        TD_SENSOR(0x0A,
                  R.string.device_model_td_sensor,
                  new Type[] { Type.TD_SENSOR },
                  null),
        /**
         * A model with null types accepts no type in isTypeAllowed, so setModelAndType keeps
         * whatever type is requested.
         */
        ED_LI_01(0x0B, R.string.device_model_ed_li_01, null, null),
        ED_TH_03(0x0C, R.string.device_model_ed_th_03, new Type[] { Type.ED_TH_03 }, null),
        ED_SH_01(0x0D, R.string.device_model_ed_sh_01, new Type[] { Type.EMV_400 }, null),
        ED_TH_01(0x0E, R.string.device_model_ed_th_01, null, null),
        ED_TH_02(0x0F, R.string.device_model_ed_th_02, new Type[] { Type.ED_TH_02 }, null),
        /**
         * The types list sets which types isTypeAllowed accepts, while the sister list is a
         * separate set that Device.getSisters checks against the device's current type.
         */
        EMR_2000(0x10,
                 R.string.device_model_emr_2000,
                 new Type[] { Type.EMR_2000, Type.EMR2000A },
                 new Type[] { Type.EMR_2000,
                              Type.EMR2000A,
                              Type.HEAT_CTL,
                              Type.COOL_CTL,
                              Type.REVS_CTL }),
        EMV_400(0x11,
                R.string.device_model_emv_400,
                new Type[] { Type.EMV_400, Type.EMV_400A },
                null),
        EDR_D4(0x12,
               R.string.device_model_edr_d4,
               new Type[] { Type.EDR_D4, Type.EDR_B4 },
               new Type[] { Type.EMSD_300, Type.EMR_2000 }),
        EDR_B4(0x13,
               R.string.device_model_edr_b4,
               new Type[] { Type.EDR_B4,
                            Type.EDR_B6,
                            Type.EDR_B5,
                            Type.EDR_B7,
                            Type.EDR_B8,
                            Type.EDR_B9 },
               new Type[] { Type.EMR_2000,
                            Type.EMR2000A,
                            Type.HEAT_CTL,
                            Type.COOL_CTL,
                            Type.REVS_CTL }),
        EMSD_300A(0x14,
                  R.string.device_model_emsd_300a,
                  new Type[] { Type.EMSD_300, Type.EMR_2000 },
                  new Type[] { Type.EMSD_300, Type.EMR_2000 }),
        EMSD_300(0x15,
                 R.string.device_model_emsd_300,
                 new Type[] { Type.EMSD_300, Type.EMR_2000 },
                 new Type[] { Type.EMSD_300, Type.EMR_2000 }),
        EASYLINK(0x16, R.string.device_model_easylink, null, null),
        IR_TRANS(0x1B, R.string.device_model_ir_trans, new Type[] { Type.IR_TRANS }, null),
        STM_250(0x1E, R.string.device_model_stm_250, new Type[] { Type.STM_250 }, null),
        STM_330(0x1F, R.string.device_model_stm_330, new Type[] { Type.STM_330 }, null),
        PTM_210(0x20, R.string.device_model_ptm_210, new Type[] { Type.EMITRBTN }, null),
        IRDEVICE(0x21,
                 R.string.device_model_irdevice,
                 new Type[] { Type.TV_SET, Type.AC, Type.PROJECTR, Type.IRBUTTON },
                 null),
        EN_DETEC(0x22, R.string.device_model_en_detec, new Type[] { Type.EN_DETEC }, null),
        DIO_SWITCH(0x40,
                   R.string.device_model_dio_switch,
                   new Type[] { Type.DIO_SWITCH },
                   null),
        DIO_DIMMER(0x41,
                   R.string.device_model_dio_dimmer,
                   new Type[] { Type.DIO_DIMMER },
                   null),
        DIO_SHUTTER(0x42,
                    R.string.device_model_dio_shutter,
                    new Type[] { Type.DIO_SHUTTER },
                    null),
        DIO_RCBTN(0x43,
                  R.string.device_model_dio_rcbtn,
                  new Type[] { Type.DIO_RCBTN,
                               Type.DIO_D_SENSOR },
                  null);

        private final byte mId;
        @StringRes
        private final int mNameResId;
        private final Type[] mTypes;
        private final List<Type> mSisters;

        Model(int id, @StringRes int nameResId, Type[] types, Type[] sisters) {
            mId = (byte) id;
            mNameResId = nameResId;
            mTypes = types;
            // Sister arrays are wrapped as unmodifiable lists, so callers of getSisters cannot
            // change the shared enum state through them.
            mSisters = sisters != null ? Collections.unmodifiableList(Arrays.asList(sisters)) : null;
        }

        /**
         * Linear search by id; an unknown id maps to NULL rather than null.
         */
        public static Model fromId(byte id) {
            for (Model model : values()) {
                if (model.mId == id) {
                    return model;
                }
            }

            return NULL;
        }

        public byte getId() {
            return mId;
        }

        public String getName(Context context) {
            return context.getString(mNameResId);
        }

        /**
         * Returns the stored array itself, not a copy; setModelAndType reads element 0 of it as
         * the fallback type.
         */
        @Nullable
        public Type[] getTypes() {
            return mTypes;
        }

        @Nullable
        public List<Type> getSisters() {
            return mSisters;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isTypeAllowed(@NonNull Type type) {
            if (mTypes != null) {
                for (Type subType : mTypes) {
                    if (subType.contains(type)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Device types keyed by a string id. Each type carries an optional feature set, trigger,
     * status-reader factory and command group, and may list per-channel sub-types that type each
     * channel of a multi-channel unit.
     */
    public enum Type {
        NULL("",
             R.string.device_type_null,
             null,
             null,
             null,
             null),
        RGB_DIM("RGB-DIMM",
                R.string.device_type_rgb_dim,
                EnumSet.of(Feature.PAIRING, Feature.LIGHT, Feature.RGB, Feature.DIMMER),
                null,
                StatusReaderFactory.RGB_DIMMER,
                CommandGroup.RGB_DIMMER),
        EMSD_300("EMSD-300",
                 R.string.device_type_emsd_300,
                 EnumSet.of(Feature.PAIRING, Feature.LIGHT, Feature.DIMMER),
                 null,
                 StatusReaderFactory.DIMMER,
                 CommandGroup.DIMMER),
        EMR_2000("EMR-2000",
                 R.string.device_type_emr_2000,
                 EnumSet.of(Feature.PAIRING, Feature.LIGHT, Feature.SWITCH),
                 null,
                 StatusReaderFactory.SWITCH,
                 CommandGroup.SWITCH),
        EMR2000A("EMR2000A",
                 R.string.device_type_emr2000a,
                 EnumSet.of(Feature.PAIRING),
                 null,
                 StatusReaderFactory.SWITCH,
                 CommandGroup.TOGGLE),
        HEAT_CTL("HEAT-CTL",
                 R.string.device_type_heat_ctl,
                 EnumSet.of(Feature.PAIRING, Feature.THERMAL, Feature.THERMAL_HEATER),
                 null,
                 null,
                 null),
        COOL_CTL("COOL-CTL",
                 R.string.device_type_cool_ctl,
                 EnumSet.of(Feature.PAIRING, Feature.THERMAL, Feature.THERMAL_COOLER),
                 null,
                 null,
                 null),
        REVS_CTL("REVS-CTL",
                 R.string.device_type_revs_ctl,
                 EnumSet.of(Feature.PAIRING, Feature.THERMAL),
                 null,
                 null,
                 null),
        ED_TH_02("ED-TH-02",
                 R.string.device_type_ed_th_02,
                 EnumSet.of(Feature.PAIRING, Feature.THERMAL, Feature.THERMAL_HEATER),
                 null,
                 null,
                 null),
        ED_TH_03("ED-TH-03",
                 R.string.device_type_ed_th_03,
                 EnumSet.of(Feature.PAIRING, Feature.THERMAL, Feature.THERMAL_HEATER),
                 null,
                 null,
                 null),
        EMV_400("EMV--400",
                R.string.device_type_emv_400,
                EnumSet.of(Feature.PAIRING, Feature.SHUTTER),
                null,
                StatusReaderFactory.SHUTTER,
                CommandGroup.SHUTTER),
        /**
         * Extra Types passed after the command group fill mChannelTypes; here channels 1 and 2 are
         * both EMR_2000.
         */
        EMV_400A("EMV-400A",
                 R.string.device_type_emv_400a,
                 null,
                 null,
                 null,
                 null,
                 EMR_2000,
                 EMR_2000),
        TV_SET("T------V",
               R.string.device_type_tv_set,
               EnumSet.of(Feature.RANDOM_ID),
               null,
               null,
               null),
        IR_TRANS("IR-TRANS",
                 R.string.device_type_ir_trans,
                 null,
                 null,
                 null,
                 null),
        AC("A------C",
           R.string.device_type_ac,
           EnumSet.of(Feature.RANDOM_ID),
           null,
           null,
           null),
        PROJECTR("PROJECTR",
                 R.string.device_type_projectr,
                 EnumSet.of(Feature.RANDOM_ID),
                 null,
                 null,
                 null),
        IRBUTTON("IRBUTTON",
                 R.string.device_type_irbutton,
                 null,
                 Trigger.GENERIC_SINGLE_ACTION,
                 null,
                 null),
        EDR_D4("EDR---D4",
               R.string.device_type_edr_d4,
               null,
               null,
               null,
               null,
               EMSD_300,
               EMSD_300,
               EMSD_300,
               EMSD_300),
        EDR_B4("EDR---B4", R.string.device_type_edr_b4,
                null,
                null,
                null,
                null,
               EMR_2000,
               EMR_2000,
               EMR_2000,
               EMR_2000),
        /**
         * A null entry marks a missing channel, so EDR_B5 has channels 1 and 3, but hasChannel(2)
         * is false.
         */
        EDR_B5("EDR---B5",
               R.string.device_type_edr_b5,
               null,
               null,
               null,
               null,
               EMV_400,
               null,
               EMV_400),
        EDR_B6("EDR---B6",
               R.string.device_type_edr_b6,
               null,
               null,
               null,
               null,
               EMR_2000,
               EMR_2000,
               EMV_400),
        EDR_B7("EDR---B7",
               R.string.device_type_edr_b7,
               null,
               null,
               null,
               null,
               EMV_400,
               null, EMR_2000,
               EMR_2000),
        EDR_B8("EDR---B8",
               R.string.device_type_edr_b8,
               null,
               null,
               null,
               null,
               EMR2000A,
               EMR2000A,
               EMR2000A,
               EMR2000A),
        EDR_B9("EDR---B9",
               R.string.device_type_edr_b9,
               null,
               null,
               null,
               null,
               HEAT_CTL,
               HEAT_CTL,
               HEAT_CTL,
               HEAT_CTL),
        EMITRBTN("EMITRBTN",
                 R.string.device_type_emitrbtn,
                 null,
                 Trigger.GENERIC_SINGLE_ACTION,
                 null,
                 null),
        M_SENSOR("M-SENSOR",
                 R.string.device_type_m_sensor,
                 EnumSet.of(Feature.SENSOR, Feature.MOTION_SENSOR),
                 Trigger.GENERIC_SINGLE_ACTION,
                 null,
                 null),
        T_SENSOR("T-SENSOR",
                 R.string.device_type_t_sensor,
                 EnumSet.of(Feature.SENSOR, Feature.TEMPERATURE_SENSOR),
                 Trigger.TEMPERATURE_SENSOR,
                 StatusReaderFactory.TEMPERATURE_SENSOR,
                 null),
        D_SENSOR("D-SENSOR",
                 R.string.device_type_d_sensor,
                 EnumSet.of(Feature.SENSOR, Feature.DOOR_SENSOR),
                 Trigger.DOOR_SENSOR,
                 StatusReaderFactory.DOOR_SENSOR,
                 null),
        /**
         * Two channels of different types, so contains finds both D_SENSOR and T_SENSOR under
         * TD_SENSOR.
         */
        TD_SENSOR("TDSENSOR",
                  R.string.device_type_td_sensor,
                  null,
                  null,
                  null,
                  null,
                  D_SENSOR,
                  T_SENSOR),
        STM_250("STM--250",
                R.string.device_type_stm_250,
                EnumSet.of(Feature.SENSOR, Feature.DOOR_SENSOR),
                Trigger.DOOR_SENSOR,
                StatusReaderFactory.DOOR_SENSOR,
                null),
        STM_330("STM--330",
                R.string.device_type_stm_330,
                EnumSet.of(Feature.SENSOR, Feature.TEMPERATURE_SENSOR),
                Trigger.TEMPERATURE_SENSOR,
                StatusReaderFactory.TEMPERATURE_SENSOR,
                null),
        EN_DETEC("EN-DETEC",
                 R.string.device_type_en_detec,
                 EnumSet.of(Feature.SENSOR, Feature.MOTION_SENSOR),
                 Trigger.GENERIC_SINGLE_ACTION,
                 null,
                 null),
        DIO_SWITCH("DIO1111A",
                   R.string.device_type_dio_switch,
                   EnumSet.of(Feature.RANDOM_ID, Feature.LIGHT, Feature.SWITCH),
                   null,
                   null,
                   CommandGroup.SWITCH_433),
        DIO_DIMMER("DIO1101A",
                   R.string.device_type_dio_dimmer,
                   EnumSet.of(Feature.RANDOM_ID, Feature.LIGHT, Feature.DIMMER),
                   null,
                   null,
                   CommandGroup.DIMMER),
        DIO_SHUTTER("DIO1132A",
                    R.string.device_type_dio_shutter,
                    EnumSet.of(Feature.RANDOM_ID, Feature.SHUTTER),
                    null,
                    null,
                    CommandGroup.SHUTTER_433),
        DIO_RCBTN("DIORCBTN",
                  R.string.device_type_dio_rcbtn,
                  null,
                  Trigger.GENERIC_SINGLE_ACTION,
                  null,
                  null),
        DIO_D_SENSOR("DIO4DOOR",
                     R.string.device_type_dio_d_sensor,
                     EnumSet.of(Feature.SENSOR, Feature.DOOR_SENSOR),
                     Trigger.DOOR_SENSOR,
                     StatusReaderFactory.DOOR_SENSOR,
                     null);

        /**
         * String id matched by fromId and written by toMap; every id except NULL's is eight
         * characters long.
         */
        private final String mId;
        @StringRes
        private final int mNameResId;
        private final EnumSet<Feature> mFeatures;
        private final Trigger mTrigger;
        private final StatusReaderFactory mStatusReaderFactory;
        private final CommandGroup mCommandGroup;
        /**
         * Never null, because constants that pass no channel types get an empty varargs array.
         * Index i holds the type of channel i + 1, and a null entry means that channel does not
         * exist.
         */
        private final Type[] mChannelTypes;

        /**
         * The trailing varargs let most constants omit channel types entirely while multi-channel
         * types list one entry per channel.
         */
        Type(String id,
             @StringRes int nameResId,
             EnumSet<Feature> features,
             Trigger trigger,
             StatusReaderFactory statusReaderFactory,
             CommandGroup commandGroup,
             Type... channelTypes) {
            mId = id;
            mNameResId = nameResId;
            mFeatures = features;
            mTrigger = trigger;
            mStatusReaderFactory = statusReaderFactory;
            mCommandGroup = commandGroup;
            mChannelTypes = channelTypes;
        }

        /**
         * Null-safe: a type built with a null feature set reports no features.
         */
        public boolean hasFeature(Feature feature) {
            return mFeatures != null && mFeatures.contains(feature);
        }

        /**
         * Requires every given feature. A type with a null feature set fails even for an empty
         * set, while any other type passes an empty set.
         */
        public boolean hasFeatures(EnumSet<Feature> features) {
            return mFeatures != null && mFeatures.containsAll(features);
        }

        @SuppressWarnings({ "SimplifiableIfStatement", "BooleanMethodIsAlwaysInverted" })
        public boolean hasChannel(byte channelId) {
            if (channelId == 1) {
                return true;
            } else if (channelId > 0) {
                return mChannelTypes.length >= channelId && mChannelTypes[channelId - 1] != null;
            }

            return false;
        }

        /**
         * Matches by exact id; unknown input returns NULL. Each constant's id is non-null, so
         * equals is always called on the constant's side.
         */
        public static Type fromId(String id) {
            for (Type type : values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }

            return NULL;
        }

        /**
         * Returns a copy, so callers cannot change the shared enum array.
         */
        public Type[] getChannelTypes() {
            return Arrays.copyOf(mChannelTypes, mChannelTypes.length);
        }

        public String getName(Context context) {
            return context.getString(mNameResId);
        }

        @Nullable
        public String getId() {
            return mId;
        }

        @Nullable
        public Trigger getTrigger() {
            return mTrigger;
        }

        @Nullable
        public StatusReaderFactory getStatusReaderFactory() {
            return mStatusReaderFactory;
        }

        @Nullable
        public CommandGroup getCommandGroup() {
            return mCommandGroup;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        public boolean contains(Type that) {
            if (this == that) {
                return true;
            }

            if (mChannelTypes != null) {
                for (Type channelType : mChannelTypes) {
                    // some channels are unused and left null
                    if (channelType != null && channelType.contains(that)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Creates the DeviceStatus reader that matches a type's status layout; a Type with no factory
     * returns null from getStatusReaderFactory.
     */
    public enum StatusReaderFactory {
        SWITCH {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.SwitchReader(status);
            }
        },
        DIMMER {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.DimmerReader(status);
            }
        },
        SHUTTER {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.ShutterReader(status);
            }
        },
        DOOR_SENSOR {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.DoorReader(status);
            }
        },
        TEMPERATURE_SENSOR {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.TemperatureReader(status);
            }
        },
        RGB_DIMMER {
            @NonNull
            @Override
            public DeviceStatus.Reader createReader(@NonNull DeviceStatus status) {
                return new DeviceStatus.RGBDimmerReader(status);
            }
        };

        @NonNull
        public abstract DeviceStatus.Reader createReader(@NonNull DeviceStatus status);
    }

    /**
     * Placeholder trigger device id, set by clearTrigger and returned by getTriggerDeviceId
     * whenever the trigger does not apply.
     */
    public static final String EMPTY_DEVICE_ID = "0000000000";

    /**
     * Parcelable creator; it rebuilds each device through the private Parcel constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    private int mRoomId;
    private String mId;
    /**
     * Derived from id byte 4 by setId, so it follows any change of id.
     */
    private int mChannelId;
    private Model mModel;
    private Type mType;
    private int mBootloaderVersion;
    private int mFirmwareVersion;
    /**
     * The trigger state starts as no trigger, and clearTrigger restores these defaults.
     */
    private Trigger.Type mTriggerType = Trigger.Type.NONE;
    private String mTriggerDeviceId = EMPTY_DEVICE_ID;
    private int mTriggerScenarioId = 0;
    private int mTriggerLowValue = 0;
    private int mTriggerHighValue = 0;
    /**
     * The low and high actions hold a scenario id when the trigger type is SCENARIO, and a command
     * opcode when it is DEVICE or THERMOSTAT.
     */
    private int mTriggerLowAction = 0;
    private int mTriggerHighAction = 0;
    private int mOrder = 0;
    private int mAn = 0;
    private boolean mFavorite;
    private boolean mVisible = true;
    private int mEm = 0;
    private String mName;

    /**
     * Eight hex digits forming the first four id bytes of a thermostat's pseudo device id; the
     * fifth byte carries the thermostat index plus one.
     */
    private static final String sThermostatDeviceIdPrefix = "FFFFFFE9";

    /**
     * Starts with NULL model and type, so the device has no trigger until a type with one is set.
     */
    public Device() {
        mModel = Model.NULL;
        mType = Type.NULL;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; adding a field means
     * changing both methods in step.
     */
    private Device(Parcel in) {
        mRoomId = in.readInt();
        mId = in.readString();
        mChannelId = in.readInt();
        mModel = ParcelUtils.readEnum(in, Model.class);
        mType = ParcelUtils.readEnum(in, Type.class);
        mBootloaderVersion = in.readInt();
        mFirmwareVersion = in.readInt();
        mTriggerDeviceId = in.readString();
        mTriggerType = ParcelUtils.readEnum(in, Trigger.Type.class);
        mTriggerScenarioId = in.readInt();
        mTriggerLowValue = in.readInt();
        mTriggerHighValue = in.readInt();
        mTriggerLowAction = in.readInt();
        mTriggerHighAction = in.readInt();
        mOrder = in.readInt();
        mAn = in.readInt();
        mFavorite = ParcelUtils.readBooleanValue(in);
        mVisible = ParcelUtils.readBooleanValue(in);
        mEm = in.readInt();
        mName = in.readString();
    }

    @NonNull
    public String toString() {
        return mName;
    }

    /**
     * Builds a device for one channel of a unit, throwing IllegalArgumentException if the type
     * lacks that channel. For example, id 1122334401 with channel 3 becomes 1122334403 and
     * mChannelId becomes 3. setModelAndType then checks the type against the model and clears the
     * trigger.
     */
    public Device(@NonNull String id, byte channelId, @NonNull Model model, @NonNull Type type) {
        this();

        if (!type.hasChannel(channelId)) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                                                             "type %s does not have channel %d",
                                                             type.toString(),
                                                             channelId));
        }

        byte[] idBytes = HexUtils.hexStringToByteArray(id);
        // The last id byte is the channel number, so the base id's last byte is overwritten with
        // the requested channel.
        idBytes[idBytes.length - 1] = channelId;

        setId(new String(HexUtils.encodeHex(idBytes)));

        // Repeats what setId already derived from byte 4; both agree for ten-digit ids, where byte
        // 4 is the last byte.
        mChannelId = channelId;

        setModelAndType(model, type);
    }

    /**
     * Builds a device from parallel arrays of typed keys, written as name:type, and string values.
     * It returns null if the lengths differ, and unrecognised keys are skipped. Values are parsed
     * as they come, so a malformed number throws NumberFormatException.
     */
    public static Device fromString(String[] keys, String[] values) {
        Device device = null;

        if (keys.length == values.length) {
            device = new Device();

            for (int i = 0; i < keys.length; i++) {
                String currentKey = keys[i];
                String currentValue = values[i];
                switch (currentKey) {
                    case "rid:int":
                        device.setRoomId(Integer.parseInt(currentValue));
                        break;

                    case "id:string":
                        // setId also derives the channel from the fifth id byte.
                        device.setId(values[i]);
                        break;

                    case "model:int":
                        // Model and type are assigned directly rather than through setModel or
                        // setType. This way, trigger fields read earlier in the arrays are not
                        // cleared, and the pair is not checked against the model. Byte.valueOf
                        // rejects values outside -128 to 127.
                        device.mModel = Model.fromId(Byte.valueOf(currentValue, 10));
                        break;

                    case "type:string":
                        device.mType = Type.fromId(currentValue);
                        break;

                    case "btv:int":
                        device.mBootloaderVersion = Integer.parseInt(currentValue);
                        break;

                    case "fwv:int":
                        device.mFirmwareVersion = Integer.parseInt(currentValue);
                        break;

                    case "trigger:int":
                        // Unknown trigger values become NONE.
                        device.mTriggerType = Trigger.Type.fromValue(Integer.parseInt(currentValue));
                        break;

                    case "aid:string":
                        device.mTriggerDeviceId = currentValue;
                        break;

                    case "sid:int":
                        device.mTriggerScenarioId = Integer.parseInt(currentValue);
                        break;

                    case "l:int":
                        device.mTriggerLowValue = Integer.parseInt(currentValue);
                        break;

                    case "h:int":
                        device.mTriggerHighValue = Integer.parseInt(currentValue);
                        break;

                    case "lact:int":
                        device.mTriggerLowAction = Integer.parseInt(currentValue);
                        break;

                    case "hact:int":
                        device.mTriggerHighAction = Integer.parseInt(currentValue);
                        break;

                    case "an:int":
                        device.mAn = Integer.parseInt(currentValue);
                        break;

                    case "order:int":
                        device.setOrder(Integer.parseInt(currentValue));
                        break;

                    case "vs:int":
                        // Only 1 counts as true; any other number gives false.
                        device.setVisible(Integer.parseInt(currentValue) == 1);
                        break;

                    case "fa:int":
                        device.setFavorite(Integer.parseInt(currentValue) == 1);
                        break;

                    case "em:int":
                        device.mEm = Integer.parseInt(currentValue);
                        break;

                    case "name:encodedstring":
                        // Stored names use underscores in place of spaces, and toMap reverses this
                        // on the way out.
                        device.mName = currentValue.replace('_', ' ');
                        break;
                }
            }
        }

        return device;
    }

    /**
     * Writes the same fields fromString reads, keyed without the type suffix. The trigger fields
     * are written raw rather than through the gated getters, so stored values round-trip even when
     * they do not apply. The channel is not written because it is derived from the id.
     */
    public void toMap(Map<String, Object> outMap) {
        outMap.put("rid", getRoomId());
        outMap.put("id", getId());
        outMap.put("aid", mTriggerDeviceId);
        outMap.put("trigger", mTriggerType.getValue());
        outMap.put("sid", mTriggerScenarioId);
        outMap.put("model", getModel().getId());
        outMap.put("type", getType().getId());
        outMap.put("btv", getBootloaderVersion());
        outMap.put("fwv", getFirmwareVersion());
        outMap.put("l", mTriggerLowValue);
        outMap.put("h", mTriggerHighValue);
        outMap.put("lact", mTriggerLowAction);
        outMap.put("hact", mTriggerHighAction);
        outMap.put("order", getOrder());
        outMap.put("an", getAn());
        // Flags go out as the strings 1 and 0, which fromString parses back with parseInt.
        outMap.put("fa", isFavorite() ? "1" : "0");
        outMap.put("vs", isVisible() ? "1" : "0");
        outMap.put("em", getEm());
        // Spaces become underscores to match fromString; the name must be set before this is
        // called, since replace is invoked on it.
        outMap.put("name", mName.replace(' ', '_'));
    }

    public String getId() {
        return mId;
    }

    public int getRoomId() {
        return mRoomId;
    }

    public Model getModel() {
        return mModel;
    }

    public Type getType() {
        return mType;
    }

    public int getBootloaderVersion() {
        return mBootloaderVersion;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public int getOrder() {
        return mOrder;
    }

    public int getAn() {
        return mAn;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public int getEm() {
        return mEm;
    }

    public String getName() {
        return mName;
    }

    public void setRoomId(int roomId) {
        mRoomId = roomId;
    }

    /**
     * The id must decode to at least five bytes, because byte 4 becomes the channel and is read as
     * a signed byte.
     */
    public void setId(String id) {
        mId = id;
        mChannelId = HexUtils.hexStringToByteArray(id)[4];
    }

    /**
     * Five random bytes with the last forced to 1, so the new id addresses channel 1, which
     * hasChannel accepts for every type.
     */
    public void generateRandomId() {
        byte rawId[] = new byte[5];
        new Random().nextBytes(rawId);
        rawId[4] = 0x01;
        setId(String.valueOf(HexUtils.encodeHex(rawId)));
    }

    /**
     * A null or unchanged model is ignored; otherwise the current type is rechecked against the
     * new model and the trigger is cleared.
     */
    public void setModel(@NonNull Model model) {
        if (model != null && mModel != model) {
            setModelAndType(model, mType);
        }
    }

    /**
     * A null or unchanged type is ignored; otherwise the new type is checked against the current
     * model, which may replace it, and the trigger is cleared.
     */
    public void setType(@NonNull Type type) {
        if (type != null && mType != type) {
            setModelAndType(mModel, type);
        }
    }

    /**
     * Example: on a device of type EMR_2000 with model EMR_2000, which lists EMR_2000 and
     * EMR2000A, setType(EMV_400) fails isTypeAllowed. The type falls back to EMR_2000, and the
     * trigger is still cleared even though the type ends up unchanged.
     */
    private void setModelAndType(@NonNull Model model, @NonNull Type type) {
        mModel = model;

        if (model.isTypeAllowed(type)) {
            mType = type;
        } else {
            // When the requested type is not allowed, the first type the model lists is used
            // instead. A model that lists no types keeps the requested type.
            mType = model.getTypes() != null ? model.getTypes()[0] : type;
        }

        // A trigger set for the old type may not fit the new one, so it is always reset here.
        clearTrigger();
    }

    public void setBootloaderVersion(int bootloaderVersion) {
        mBootloaderVersion = bootloaderVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setAn(int mAn) {
        this.mAn = mAn;
    }

    public void setFavorite(boolean value) {
        mFavorite = value;
    }

    public void setVisible(boolean value) {
        mVisible = value;
    }

    public void setEm(int mEm) {
        this.mEm = mEm;
    }

    /**
     * Turns underscores into spaces, matching fromString; the name passed must not be null.
     */
    public void setName(String name) {
        mName = name.replace('_', ' ');
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean hasSisters() {
        return getSisters() != null;
    }

    /**
     * Returns the model's sister list only when the current type is one of its entries. For
     * example, model EDR_D4 with type EMSD_300 gets the list, while with type EDR_D4 it gets null.
     */
    @Nullable
    public List<Type> getSisters() {
        return mType != null && mModel != null && mModel.getSisters() != null && mModel.getSisters().contains(mType) ?
               mModel.getSisters() :
               null;
    }

    /**
     * Resets the device id, trigger type, both actions and both values; the room, order and
     * scenario id field are left as they are.
     */
    public void clearTrigger() {
        mTriggerDeviceId = EMPTY_DEVICE_ID;
        mTriggerType = Trigger.Type.NONE;
        mTriggerHighAction = 0;
        mTriggerLowAction = 0;
        mTriggerHighValue = 0;
        mTriggerLowValue = 0;
    }

    public boolean hasTrigger() {
        return getTrigger() != null;
    }

    /**
     * The trigger comes from the type rather than from stored state, so it changes whenever the
     * type changes.
     */
    @Nullable
    public Trigger getTrigger() {
        return getType().getTrigger();
    }

    @NonNull
    public Trigger.Type getTriggerType() {
        return mTriggerType;
    }

    /**
     * @param type - if device has no trigger the call is ignored
     */
    public void setTriggerType(@Nullable Trigger.Type type) {
        // Switching to a different trigger type first clears every trigger field, so values meant
        // for the old type do not carry over; setting the same type keeps them.
        if (hasTrigger()) {
            if (mTriggerType != type) {
                clearTrigger();
                mTriggerType = type;
            }
        }
    }

    /**
     * @param rangeLowValue - if device has no trigger the call is ignored
     */
    public void setTriggerLowValue(int rangeLowValue) {
        // Only triggers with at least one threshold value accept a low value; among the constants
        // that is only TEMPERATURE_SENSOR.
        if (hasTrigger() && getTrigger().hasValues()) {
            mTriggerLowValue = rangeLowValue;
        }
    }

    public int getTriggerLowValue() {
        // Returns 0 when the value does not apply, whatever is stored.
        return hasTrigger() && getTrigger().hasValues() ? mTriggerLowValue : 0;
    }

    /**
     * @param rangeHighValue - if device has no trigger the call is ignored
     */
    public void setTriggerHighValue(int rangeHighValue) {
        // A high value needs a trigger with two threshold values.
        if (hasTrigger() && getTrigger().getValuesCount() > 1) {
            mTriggerHighValue = rangeHighValue;
        }
    }

    public int getTriggerHighValue() {
        return hasTrigger() && getTrigger().getValuesCount() > 1 ? mTriggerHighValue : 0;
    }

    /**
     * @param id - if device has no trigger or the trigger type has no device the call is ignored
     */
    public void setTriggerDeviceId(@Nullable String id) {
        // Gated on both a trigger and a trigger type with a device, DEVICE or THERMOSTAT, so the
        // trigger type must be set before the device id.
        if (hasTrigger()) {
            if (getTriggerType().hasDevice()) {
                mTriggerDeviceId = id;
            }
        }
    }

    @NonNull
    public String getTriggerDeviceId() {
        // Falls back to the placeholder id when the trigger or its type does not take a device.
        return hasTrigger() && getTriggerType().hasDevice() ? mTriggerDeviceId : EMPTY_DEVICE_ID;
    }

    /**
     * @param actionId - if device has no trigger the call is ignored
     */
    public void setTriggerLowAction(int actionId) {
        // Shared storage for the low scenario id and the low command opcode.
        if (hasTrigger()) {
            mTriggerLowAction = actionId;
        }
    }

    public int getTriggerLowAction() {
        return hasTrigger() ? mTriggerLowAction : 0;
    }

    /**
     * @param actionId - if device has no trigger or the trigger type has one action the call is ignored
     */
    public void setTriggerHighAction(int actionId) {
        // High actions only exist for triggers that are not single-action, which among the
        // constants are DOOR_SENSOR and TEMPERATURE_SENSOR.
        Trigger trigger = getTrigger();
        if ((trigger != null) && !trigger.isSingleAction()) {
            mTriggerHighAction = actionId;
        }
    }

    public int getTriggerHighAction() {
        Trigger trigger = getTrigger();
        return ((trigger != null) && !trigger.isSingleAction()) ? mTriggerHighAction : 0;
    }
    
    /**
     * @param scenarioId - if device has no trigger or the trigger type is not scenario the call is ignored
     */
    public void setTriggerLowScenarioId(int scenarioId) {
        // Scenario ids share the action fields with command opcodes, and the trigger type decides
        // which meaning applies.
        if (getTriggerType() == Trigger.Type.SCENARIO) {
            setTriggerLowAction(scenarioId);
        }
    }

    public int getTriggerLowScenarioId() {
        return getTriggerType() == Trigger.Type.SCENARIO ? getTriggerLowAction() : 0;
    }

    /**
     * @param scenarioId - if device has no trigger or the trigger type is not scenario the call is ignored
     */
    public void setTriggerHighScenarioId(int scenarioId) {
        if (getTriggerType() == Trigger.Type.SCENARIO) {
            setTriggerHighAction(scenarioId);
        }
    }

    public int getTriggerHighScenarioId() {
        return getTriggerType() == Trigger.Type.SCENARIO ? getTriggerHighAction() : 0;
    }

    /**
     * @param command - if device has no trigger or the trigger type has no device the call is ignored
     */
    public void setTriggerLowCommand(@NonNull Command command) {
        // The opcode byte is widened to int with its sign, so 0xF1 is stored as -15.
        if (getTriggerType().hasDevice()) {
            setTriggerLowAction(command.getOpCode());
        }
    }

    @NonNull
    public Command getTriggerLowCommand() {
        // Narrowing back to byte restores the opcode: a stored -15 becomes (byte) -15, which
        // fromOpCode matches to DIM_TO_10. A stored 0 maps to NULL.
        return getTriggerType().hasDevice() ? Command.fromOpCode((byte) getTriggerLowAction()) : Command.NULL;
    }

    /**
     * @param command - if device has no trigger or the trigger type has no device the call is ignored
     */
    public void setTriggerHighCommand(@NonNull Command command) {
        if (getTriggerType().hasDevice()) {
            setTriggerHighAction(command.getOpCode());
        }
    }

    @NonNull
    public Command getTriggerHighCommand() {
        return getTriggerType().hasDevice() ? Command.fromOpCode((byte) getTriggerHighAction()) : Command.NULL;
    }

    /**
     * The thermostat index plus one becomes the fifth byte, so index 2 gives the prefix followed
     * by the two hex digits 03.
     */
    private static String thermostatId2DeviceId(int id) {
        return String.format(Locale.getDefault(),
                             "%s%s",
                             sThermostatDeviceIdPrefix,
                             String.valueOf(HexUtils.encodeHex((byte) (id + 1))));
    }

    /**
     * Returns -1 unless the id has the thermostat prefix followed by exactly two more digits.
     */
    private static int deviceId2ThermostatId(@NonNull String deviceId) {
        int id = -1;
        if (deviceId.startsWith(sThermostatDeviceIdPrefix) &&
            deviceId.length() == sThermostatDeviceIdPrefix.length() + 2) {
            // Byte 4 is read as a signed byte before subtracting one, so indexes 0 to 126
            // round-trip through thermostatId2DeviceId.
            id = HexUtils.hexStringToByteArray(deviceId)[4] - 1;
        }

        return id;
    }

    /**
     * Goes through setTriggerDeviceId, so it is ignored unless a trigger exists and its type takes
     * a device.
     */
    public void setTriggerThermostat(@NonNull Thermostat thermostat) {
        int idx = thermostat.getId();
        setTriggerThermostatId(idx);
    }

    public void setTriggerThermostatId(int thermostatId) {
        setTriggerDeviceId(thermostatId2DeviceId(thermostatId));
    }

    public int getTriggerThermostatId() {
        return deviceId2ThermostatId(getTriggerDeviceId());
    }

    /**
     * Accepts only thermostat-mode commands or NULL, and only while the trigger type is
     * THERMOSTAT.
     */
    public void setTriggerThermostatLowCommand(@NonNull Command command) {
        if (getTriggerType() == Trigger.Type.THERMOSTAT &&
            CommandGroup.THERMOSTAT.containsUserCommand(command)) {
            setTriggerLowCommand(command);
        }
    }

    @NonNull
    public Command getTriggerThermostatLowCommand() {
        // Any stored command outside the thermostat user commands, or any trigger type other than
        // THERMOSTAT, reads as NULL.
        Command command = getTriggerLowCommand();
        if (getTriggerType() != Trigger.Type.THERMOSTAT ||
            !CommandGroup.THERMOSTAT.containsUserCommand(command)) {
            command = Command.NULL;
        }

        return command;
    }

    public void setTriggerThermostatHighCommand(@NonNull Command command) {
        if (getTriggerType() == Trigger.Type.THERMOSTAT &&
            CommandGroup.THERMOSTAT.containsUserCommand(command)) {
            setTriggerHighCommand(command);
        }
    }

    @NonNull
    public Command getTriggerThermostatHighCommand() {
        Command command = getTriggerHighCommand();
        if (getTriggerType() != Trigger.Type.THERMOSTAT ||
            !CommandGroup.THERMOSTAT.containsUserCommand(command)) {
            command = Command.NULL;
        }

        return command;
    }

    public boolean hasFeature(Feature feature) {
        return getType().hasFeature(feature);
    }

    public boolean hasFeatures(EnumSet<Feature> features) {
        return getType().hasFeatures(features);
    }

    /**
     * Returns a new list of the devices whose type has every given feature, keeping the input
     * order.
     */
    public static Collection<Device> filter(Collection<Device> in, Feature feature) {
        return filter(in, EnumSet.of(feature));
    }

    public static Collection<Device> filter(Collection<Device> in, EnumSet<Feature> features) {
        Collection<Device> res = new ArrayList<>();
        for (Device d : in) {
            if (d.hasFeatures(features)) {
                res.add(d);
            }
        }
        return res;
    }

    public static Collection<Device> filter(Collection<Device> in, Room room) {
        return filter(in, Collections.singleton(room));
    }

    /**
     * Collects room ids into a set, then keeps the devices whose room id is in it, so rooms are
     * matched by id only.
     */
    public static Collection<Device> filter(Collection<Device> in, Collection<Room> rooms) {
        HashSet<Integer> ids = new HashSet<>(rooms.size());
        for (Room room : rooms) {
            ids.add(room.getId());
        }
        return filter(in, ids);
    }

    private static Collection<Device> filter(Collection<Device> in, Set<Integer> roomsId) {
        Collection<Device> res = new ArrayList<>();
        for (Device d : in) {
            if (roomsId.contains(d.getRoomId())) {
                res.add(d);
            }
        }
        return res;
    }

    @Override
    public int compareTo(@NonNull Device another) {
        return getOrder() - another.getOrder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRoomId);
        dest.writeString(mId);
        dest.writeInt(mChannelId);
        ParcelUtils.writeEnum(dest, mModel);
        ParcelUtils.writeEnum(dest, mType);
        dest.writeInt(mBootloaderVersion);
        dest.writeInt(mFirmwareVersion);
        dest.writeString(mTriggerDeviceId);
        ParcelUtils.writeEnum(dest, mTriggerType);
        dest.writeInt(mTriggerScenarioId);
        dest.writeInt(mTriggerLowValue);
        dest.writeInt(mTriggerHighValue);
        dest.writeInt(mTriggerLowAction);
        dest.writeInt(mTriggerHighAction);
        dest.writeInt(mOrder);
        dest.writeInt(mAn);
        ParcelUtils.writeBooleanValue(dest, mFavorite);
        ParcelUtils.writeBooleanValue(dest, mVisible);
        dest.writeInt(mEm);
        dest.writeString(mName);
    }
}
