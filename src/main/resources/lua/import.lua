-- The Lua runtime's import: import "android.widget.TextView" binds the class to the global TextView;
-- a package name ending in ".*" is remembered, and its classes are bound when first named.
local packages = {}

local function import(name)
  if name:sub(-2) == ".*" then
    packages[#packages + 1] = name:sub(1, -2)
    return
  end
  local class = luajava.bindClass(name)
  _G[name:match("([^%.]+)$")] = class
  return class
end

setmetatable(_G, {
  __index = function(_, key)
    for _, prefix in ipairs(packages) do
      local ok, class = pcall(luajava.bindClass, prefix .. key)
      if ok then
        rawset(_G, key, class)
        return class
      end
    end
  end,
})

_G.import = import
return import
