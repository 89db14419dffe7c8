<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml>
<card id="clientinfo" title="统计 / Statistics">
<p>统计成功，谢谢参与！</p>
<p>Registered, thank you.</p>
</card>
</wml>
