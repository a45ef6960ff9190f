package com.sylemex.shadow.common.ui.injection;

import com.sylemex.shadow.common.ShadowApi;

/**
 * Holds the ShadowApi that ApiConsumer_MembersInjector sets.
 */
public class ApiConsumer {
  ShadowApi api;
}
