<FORM>
<tableName>Product</tableName>
<version>1.4</version>
<unitWidth>mm</unitWidth>

<row>
 <rowHeight>8</rowHeight>
 <view>
  <type>LABEL</type>
  <value>Product</value>
  <align>Left</align>
  <fontSize>20</fontSize>
  <posX>25</posX>
  <width>50</width>
 </view>
</row>

<row>
 <rowHeight>8</rowHeight>
 <view>
  <type>LABEL</type>
  <value>Code:</value>
  <align>Right</align>
  <fontSize>18</fontSize>
  <posX>0</posX>
  <width>25</width>
 </view>

 <view>
  <type>TEXTBOX</type>
  <id>Code</id>
  <value>Code</value>
  <align>Left</align>
  <fontSize>18</fontSize>
  <posX>25</posX>
  <width>50</width>
 </view>
</row>

<row>
 <rowHeight>8</rowHeight>
 <view>
  <type>LABEL</type>
  <value>Name:</value>
  <align>Right</align>
  <fontSize>18</fontSize>
  <posX>0</posX>
  <width>25</width>
 </view>

 <view>
  <type>TEXTBOX</type>
  <id>Name</id>
  <value>Name</value>
  <align>Left</align>
  <fontSize>18</fontSize>
  <posX>25</posX>
  <width>50</width>
 </view>
</row>

<row>
 <rowHeight>8</rowHeight>
 <view>
  <type>LABEL</type>
  <value>Price:</value>
  <align>Right</align>
  <fontSize>18</fontSize>
  <posX>0</posX>
  <width>25</width>
 </view>

 <view>
  <type>TEXTBOX</type>
  <id>Price</id>
  <value>Price</value>
  <align>Left</align>
  <fontSize>18</fontSize>
  <posX>25</posX>
  <width>50</width>
 </view>
</row>

<row>
 <rowHeight>8</rowHeight>
 <view>
  <type>LABEL</type>
  <value>Stock:</value>
  <align>Right</align>
  <fontSize>18</fontSize>
  <posX>0</posX>
  <width>25</width>
 </view>

 <view>
  <type>TEXTBOX</type>
  <id>Stock</id>
  <value>Stock</value>
  <align>Left</align>
  <fontSize>18</fontSize>
  <posX>25</posX>
  <width>50</width>
 </view>
</row>

</FORM>
