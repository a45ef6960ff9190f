/*
 * Stores the attached InputEngine for subclasses and gives empty start and stop hooks they may
 * override.
 */
package com.sylemex.shadow.player.input;

public abstract class AbstractInputHandler implements InputHandler
{
  protected InputEngine engine;

  @Override
  public void attachEngine(InputEngine engine) {
    this.engine = engine;
  }

  @Override
  public void onStart()
  {

  }

  @Override
  public void onStop()
  {

  }

}
