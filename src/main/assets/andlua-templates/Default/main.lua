-- 项目入口
print("Hello, CalneVia")
