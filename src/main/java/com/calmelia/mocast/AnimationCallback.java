package com.calmelia.mocast;

/**
 * 回调各个状态
 * 执行下一步
 */
public interface AnimationCallback {
  /**
   * Notifies animation is end
   */
  void notifyState(int state);

  /**
   * Notifies animation is begin
   */
  void notifyStateWithDuration(int state, long duration);
}
