/*
 * Lazily created singleton that registers seven named environments and tracks which one is
 * current. Callers read addresses through getCurrentEnvironment, and switchEnvironment changes
 * what every later call sees.
 */
package com.daltavex.sns.service.environment;

import com.daltavex.sns.QyesApp;

import java.util.HashMap;
import java.util.Map;

/**
 * 查看{@link Environment}
 */
public class EnvironmentManager {

    /**
     * Keyed by names such as "dev" or "product".
     */
    private Map<String, Environment> environmentStore = new HashMap<String, Environment>();

    // 当前环境
    private String currentEnvKey;
    /**
     * Set in the constructor and changed only by switchEnvironment with a registered key.
     */
    private Environment currentEnv;

    public static final EnvironmentManager getInstance() {
        return EnvironmentManager.SingletonHolder.INSTANCE;
    }

    /**
     * Registration must come before switching, since switchEnvironment ignores keys not yet in the
     * store. An unknown QyesApp.defaultEnvironment falls back to "default", a CustomEnvironment
     * whose URLs stay null until set.
     */
    private EnvironmentManager() {
        registerEnvironment("default", new CustomEnvironment());
        registerEnvironment("dev", new DevelopmentEnvironment());
        registerEnvironment("stest", new StableTestEnvironment());
        registerEnvironment("product", new ProductionEnvironment());
        registerEnvironment("america", new AmericaDemoEnvironment());
        registerEnvironment("upgradeTest", new UpgradeEnvironment());
        registerEnvironment("simulate", new SimulateEnvirment());
        if (isAvailableEnvironment(QyesApp.defaultEnvironment)) {
            switchEnvironment(QyesApp.defaultEnvironment);
        } else {
            switchEnvironment("default");
        }
    }

    public boolean isAvailableEnvironment(String envKey) {
        return environmentStore.containsKey(envKey);
    }

    /**
     * Null keys or environments are dropped silently, and a repeated key replaces the earlier
     * entry.
     */
    public void registerEnvironment(String envKey, Environment env) {
        if (envKey == null || env == null)
            return;
        environmentStore.put(envKey, env);
    }

    public Environment getEnvironment(String envKey) {
        return environmentStore.get(envKey);
    }

    /**
     * An unknown key leaves both the current key and the current environment unchanged.
     */
    public void switchEnvironment(String envKey) {
        Environment env = environmentStore.get(envKey);
        if (env != null) {
            currentEnvKey = envKey;
            currentEnv = env;
        }
    }

    public Environment getCurrentEnvironment() {
        return currentEnv;
    }

    public String getCurrentEnvironmentKey() {
        return currentEnvKey;
    }

    private static class SingletonHolder {
        /**
         * Built on first access to the holder class, so getInstance creates the manager once,
         * under the JVM's class-initialization guarantee.
         */
        private static final EnvironmentManager INSTANCE = new EnvironmentManager();
    }

}
