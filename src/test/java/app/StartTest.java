package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PageTest {
  @Test
  public void mainActivityLoadsTheConfiguredPage() {
    start();
    assertEquals("https://example.com/", lastUrl());
  }
}
