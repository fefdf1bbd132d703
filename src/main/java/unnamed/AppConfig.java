/*
 * Build modes; AppInstance.buildMode starts as PRODUCTION.
 */
package unnamed;

public class AppConfig {
    public enum BuildMode { DEVELOPMENT, PRODUCTION }
}
