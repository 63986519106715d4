/*
 * Single-method interface taking a script, so method references like this::runJavascript fit.
 */
package plugins;

public interface ScriptRunner {
  void run(String script);
}
