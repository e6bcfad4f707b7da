package com.drasavia.yunlehui.service;

import com.igexin.sdk.PushService;

/**
 * 个推推送服务，由PushManager.initialize启动
 */
public class ServiceGetuiPush extends PushService {
}
