package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PageTest {
  @Test
  public void mainActivityLoadsTheConfiguredPage() {
    start();
    System.out.println("MainActivity loaded " + lastUrl());
    assertEquals("https://example.com/", lastUrl());
  }
}
