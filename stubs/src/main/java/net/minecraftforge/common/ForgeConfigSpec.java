package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for Forge's ForgeConfigSpec: the entries of a config, each with its default, its comment
 * and the rule that a value must meet, over a night-config config.
 */
public class ForgeConfigSpec
{
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /**
     * Only stores the config here, whereas Forge's setConfig also corrects a wrong config and
     * saves it, which here the caller must do first, as ModLoader's read does.
     */
    public void setConfig(CommentedConfig config)
    {
        this.config = config;
    }

    /**
     * Puts every missing, mistyped or out-of-range value back to its default and writes each
     * comment. Returns how many values were put back.
     */
    public int correct(CommentedConfig config)
    {
        int corrected = 0;
        for (ConfigValue<?> value : this.values)
        {
            // An out-of-range number goes back to its default here, where Forge clamps it to the
            // nearest bound, and keys the spec lacks are kept, where Forge removes them.
            if (!value.validator.test(config.get(value.path)))
            {
                config.set(value.path, value.defaultValue);
                corrected++;
            }
            config.setComment(value.path, value.comment);
        }
        return corrected;
    }

    public static class Builder
    {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment)
        {
            this.comment = " " + comment;
            return this;
        }

        /**
         * The key names the entry on Forge's config screen, which the stand-in does not have.
         */
        public Builder translation(String key)
        {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue)
        {
            return this.add(new BooleanValue(path, defaultValue, this.comment, Boolean.class::isInstance));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max)
        {
            return this.add(new IntValue(path, defaultValue, this.comment + "\n Range: " + min + " ~ " + max,
                    value -> value instanceof Integer i && i >= min && i <= max));
        }

        public ForgeConfigSpec build()
        {
            return new ForgeConfigSpec(List.copyOf(this.values));
        }

        private <V extends ConfigValue<?>> V add(V value)
        {
            this.values.add(value);
            this.comment = "";
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T>
    {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator)
        {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        @Override
        public T get()
        {
            CommentedConfig config = this.spec.config;
            if (config == null)
            {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return config.get(this.path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean>
    {
        BooleanValue(String path, Boolean defaultValue, String comment, Predicate<Object> validator)
        {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class IntValue extends ConfigValue<Integer>
    {
        IntValue(String path, Integer defaultValue, String comment, Predicate<Object> validator)
        {
            super(path, defaultValue, comment, validator);
        }
    }
}
