package com.example.superlink;

public final class R {
  private R() {
  } //防止类生成实例
}
