package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

public class ItemStore extends JsonParserBase {

    /**
     * {
     "cn": 0,
     "data": {
     "id": 1,
     "name": "测试店铺"
     },
     "message": "成功"
     }
     */
    public int id;
    public String name;
    public String phone;
    
}
