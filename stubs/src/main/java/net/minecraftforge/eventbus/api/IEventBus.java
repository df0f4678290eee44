package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/**
 * Stand-in for Forge's event bus. A listener gets every posted event of its type or a subtype, in
 * the order the listeners were added.
 */
public interface IEventBus
{
    <T extends Event> void addListener(Consumer<T> consumer);

    /**
     * Adds the public static {@link SubscribeEvent} methods of the given class, as Forge does.
     */
    void register(Class<?> subscriber);

    boolean post(Event event);

    static IEventBus create()
    {
        record Listener(Class<?> type, Consumer<Event> consumer)
        {
        }
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus()
        {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(Consumer<T> consumer)
            {
                Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
                if (type == TypeResolver.Unknown.class)
                {
                    throw new IllegalArgumentException("Cannot tell the event type of " + consumer);
                }
                listeners.add(new Listener(type, (Consumer<Event>) consumer));
            }

            @Override
            public void register(Class<?> subscriber)
            {
                for (Method method : subscriber.getMethods())
                {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()))
                    {
                        listeners.add(new Listener(method.getParameterTypes()[0], event ->
                        {
                            try
                            {
                                method.invoke(null, event);
                            }
                            catch (IllegalAccessException | InvocationTargetException e)
                            {
                                // The listener's own exception reaches post's caller wrapped here,
                                // whereas Forge's bus rethrows it as thrown.
                                throw new IllegalStateException("Listener " + method + " failed", e);
                            }
                        }));
                    }
                }
            }

            @Override
            public boolean post(Event event)
            {
                for (Listener listener : listeners)
                {
                    if (listener.type().isInstance(event))
                    {
                        listener.consumer().accept(event);
                    }
                }
                // Always false, as no event can be cancelled here, whereas Forge's post returns
                // true when a cancelable event was cancelled.
                return false;
            }
        };
    }
}
