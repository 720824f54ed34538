/*
 * Singleton AiManager that turns each request into actions by loading behaviour classes through
 * reflection. process first lets the listener replace or drop the request. notifyBehaviours then
 * walks every BehaviourType not listed as skipped, calls createBehaviour, and runs each behaviour
 * it gets with the application context from AiContext. createBehaviour maps a type to a class
 * name, and loadBehaviour obtains the object by calling that class's no-argument method marked
 * with BehaviourFactory; a missing class or method yields null, which callers treat as no
 * behaviour for that type.
 */
package com.nd.ai.connector;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.nd.ai.connector.api.AiBehaviour;
import com.nd.ai.connector.model.request.AiRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AiManagerImpl implements AiManager {


    private Context context;

    private AiManagerListener listener;

    private List<Object> behaviours = new ArrayList<>();

    private boolean initialized = false;

    final String[] requiredPermissions = {
            Manifest.permission.INTERNET
    };

    private static AiManager instance = new AiManagerImpl();

    private AiManagerImpl() {
    }

    public static AiManager getInstance() {
        return instance;
    }

    @Override
    public AiBehaviour createBehaviour(AiBehaviour.BehaviourType type) {
        AiBehaviour instance = null;
        switch (type) {
            case TTS: {
                instance = (AiBehaviour) loadBehaviour("com.nd.pptshell.ai.tts.connector.TtsBehaviour");
            }
            break;
            case THREE_D: {
                instance = (AiBehaviour) loadBehaviour("com.nd.ai.connector.behaviour.threed.ThreeDBehaviour");
            }
            default:
                break;
        }
        if (instance != null) {
            instance.setManager(this);
        }
        return instance;
    }

    /**
     * The factory must be static, since it is invoked with a null receiver, and must return an
     * AiBehaviour for the cast in createBehaviour to succeed; access or invocation exceptions are
     * logged and give null.
     */
    private Object loadBehaviour(String fullClassName) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(fullClassName);
        } catch (ClassNotFoundException e) {
            Log.w(AiManager.class.getSimpleName(), fullClassName + "类不存在");
            return null;
        }
        List<Method> creatorMethods = findAnnotatedMethods(clazz, BehaviourFactory.class);
        if (creatorMethods.isEmpty()) {
            Log.e(AiManager.class.getSimpleName(), clazz.getSimpleName() + "没有获取实例的方法");
            return null;
        }
        Method method = findNoArgMethod(creatorMethods);
        if (method == null) {
            Log.e(AiManager.class.getSimpleName(), clazz.getSimpleName() + "没有获取到无参数实例的方法");
            return null;
        }
        Object instance = null;
        try {
            instance = method.invoke(null);
        } catch (IllegalAccessException e) {
            Log.e(AiManager.class.getSimpleName(), clazz.getSimpleName() + "获取实例方法调用失败", e);
        } catch (InvocationTargetException e) {
            Log.e(AiManager.class.getSimpleName(), clazz.getSimpleName() + "获取实例方法调用失败", e);
        }
        return instance;
    }


    private static Method findNoArgMethod(List<Method> methods) {
        for (Method method : methods) {
            if (method.getParameterTypes().length == 0) {
                return method;
            }
        }
        return null;
    }

    private static List<Method> findAnnotatedMethods(Class<?> cls, Class<? extends Annotation> annotationType) {
        List<Method> annotated = new ArrayList<Method>();
        // Walks from the class up through its superclasses, so a subclass's annotated methods come
        // before inherited ones and findNoArgMethod prefers them; setAccessible lets a private
        // factory be invoked.
        for (Class<?> searchType = cls; searchType != null; searchType = searchType.getSuperclass()) {
            Method[] declaredMethods = searchType.getDeclaredMethods();
            for (Method method : declaredMethods) {
                Annotation annotation = method.getAnnotation(annotationType);
                if (annotation != null) {
                    method.setAccessible(true);
                    annotated.add(method);
                }
            }
        }
        return annotated;
    }


    private void notifyBehaviours(AiRequest request) {
        if (request == null) {
            return;
        }
        List<AiBehaviour.BehaviourType> types = request.getSkippedTypes();
        for (AiBehaviour.BehaviourType type : AiBehaviour.BehaviourType.values()) {
            if (types != null && types.contains(type)) {
                // 请求中列出的类型不执行对应的行为
                continue;
            }
            // Goes through the singleton, which is this same object, so createBehaviour and its
            // reflective lookup run again for each request.
            AiBehaviour behaviour = AiManagerImpl.getInstance().createBehaviour(type);
            if (behaviour != null) {
                behaviour.execute(AiContext.getAppContext(), request);
            }
        }
    }

    @Override
    public void setListener(AiManagerListener listener) {
        this.listener = listener;
    }

    /**
     * A listener returning null stops the request before any behaviour runs; without a listener
     * the request goes through unchanged.
     */
    @Override
    public void process(AiRequest request) {
        if (listener != null) {
            request = listener.onResult(request);
        }
        if (request != null) {
            notifyBehaviours(request);
        }
    }

    @Override
    public void log(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }
}
