/*
 * Gives callers the host's ScriptRunner; MainActivity returns its runJavascript.
 */
package plugins;

public interface ScriptHost {
  ScriptRunner getScriptRunner();
}
