<?xml version="1.0" encoding="ISO-8859-1" ?>
<helpset version="2.0">
  <title>Test Help</title>
  <maps>
    <homeID>intro</homeID>
    <mapref location="map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>toc.xml</data>
  </view>
  <presentation default="true">
    <name>Main_Window</name>
    <size width="500" height="300"/>
    <location x="20" y="20"/>
    <title>Test Help</title>
  </presentation>
</helpset>
